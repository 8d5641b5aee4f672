/*
 * Splash screen that paints a logo, a box sliding diagonally and a blinking caption, animated by
 * its own thread started in the constructor. The thread first advances slide one step per pixel of
 * screen width, then toggles blink every 300 ms until stopped is set. A key or pointer press calls
 * finish, which stops the thread, shows the main menu and creates the ScreenController.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends GameCanvas implements Runnable{
    Image image1;
    Image back;
    int slide=0;
    boolean blink;
    /**
     * Set by finish. Both animation loops test it, so the thread ends within one sleep after a
     * press.
     */
    boolean stopped=false;
    
    public SplashCanvas(){
        image1=GameCanvas.loadImage("/u/images/MainPic.png");
        back=GameCanvas.loadImage("/u/images/bbox.png");
        new Thread(this).start();
    }
    
    public final void finish(){
        stopped=true;
        MainMidlet.display.setCurrent(MainMenu.getInstance());
        new ScreenController();
        image1=null;
    }
    
    protected final void keyPressed(int keyCode){
        finish();
    }
    
    public final void paint(Graphics g){
        
        g.setColor(255,255,255);
        g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
        g.setFont(GameCanvas.font);
        if(image1!=null)
            g.drawImage(image1,GameCanvas.screenWidth/2,GameCanvas.screenWidth/2,Graphics.HCENTER|Graphics.VCENTER);
        if(back!=null&&slide<GameCanvas.screenWidth-1){
            // The box starts at the right edge and moves left while y grows in proportion, nearing
            // the bottom as slide nears the width. It stops being drawn one step before the end.
            g.drawImage(back,GameCanvas.screenWidth-slide,slide*GameCanvas.screenHeight/GameCanvas.screenWidth,Graphics.HCENTER|Graphics.VCENTER);
        }
        g.setColor(225,0,225);
        if(blink)
            g.drawString("    gamesite.example",GameCanvas.screenWidth/2,2,Graphics.HCENTER|Graphics.TOP);
        g.setColor(255,0,255);
        g.drawString("按任意键继续",GameCanvas.screenWidth/2,GameCanvas.screenHeight-3,Graphics.BOTTOM|Graphics.HCENTER);
	}
	protected final void pointerPressed(int x,int y){
	    finish();
	}
	
	public final void run(){
        // slide the box across once, then keep blinking until a key is pressed
        while(!stopped){
            if(slide<GameCanvas.screenWidth){
                try{
                    // The caption shows for 15 steps and hides for the next 15.
                    blink=(slide%30)>=0&&(slide%30)<15;
                    // Spreads the slide over about two seconds: on a 240-pixel-wide screen each
                    // step sleeps 2000/240 = 8 ms.
                    Thread.sleep(2000/GameCanvas.screenWidth);
                    repaint();
                }catch(Exception e){
                }
                slide++;
            }else{
                break;
            }
        }
        while(!stopped){
            try{
                Thread.sleep(300);
            }catch(Exception e){
            }
            blink=!blink;
            repaint();
        }
	}
}
