import javax.microedition.lcdui.Graphics;

/**
 * Status panel screen of type 1.
 */
public final class StatusPanel extends BaseScreen implements Paintable {

	     byte mode;
	      byte phase = 0;
	      int timer;
	      byte flag = 0;

	     public StatusPanel() {
	        this.screenType = 1;
	     }

	     /**
	      * Background, overlay and details are always drawn; icon, body and border are skipped in
	      * state 4.
	      */
	     final void paint(Graphics graphics, int x, int y) {
	        int drawX = x;
	        int drawY = y;
	        drawBackground(graphics, drawX, drawY);
	        if(state != 4) {
	           GameState.drawStatusIcon(graphics, 34, drawX, drawY);
	           drawBody(graphics, drawX, drawY);
	           drawBorder(graphics, drawX, drawY);
	        }

	        drawOverlay(graphics, drawX, drawY);
	        drawDetails(graphics, drawX, drawY);
	     }
	  }
