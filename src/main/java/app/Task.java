package app;

public interface Task extends Runnable {
  public abstract void send(String paramString);

  public abstract void reset();

  public abstract void pause();

  public abstract String getStatus();

  public abstract long getStartTime();

  public abstract boolean isFinished();

  public abstract long getElapsed();

  public abstract void setRunning(boolean paramBoolean);

  public abstract void stop();

  public abstract void resume();
}
