/*
 * Contract for a runnable network session that sends messages, reports elapsed time and byte
 * counts, and can be started, paused, reset and stopped.
 */
package app;

public interface Task extends Runnable {
  public abstract void send(String message);

  public abstract void reset();

  public abstract void pause();

  public abstract String getSessionTime();

  public abstract long getSentBytes();

  public abstract boolean isFinished();

  public abstract long getTotalBytes();

  public abstract void setFreshLogin(boolean freshLogin);

  public abstract void start();

  public abstract void stop();
}
