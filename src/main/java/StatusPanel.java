import javax.microedition.lcdui.Graphics;

/**
 * A monster on the map (object type 1), drawn as a status panel in five steps.
 */
public final class StatusPanel extends BaseScreen implements Paintable {

	     byte mode;
	      byte phase = 0;
	      int timer;
	      byte flag = 0;
	     /** The monster's appearance id (its sheet) and the skin loaded into the sheet. */
	     short appearanceId;
	     int skinIndex;
	     /** Whether the monster fights for a camp (then it is not hostile), and its mark bit. */
	     byte campFlag;
	     byte markFlag;
	     /** The object the monster is linked to, and its variant (its rank). */
	     int linkedId;
	     int variant;

	     public StatusPanel() {
	        this.type = 1;
	     }

	     /**
	      * Background, overlay and details are always drawn; icon, body and border are skipped in
	      * state 4.
	      */
	     final void paint(Graphics graphics, int x, int y) {
	        drawBackground(graphics, x, y);
	        if(state != 4) {
	           GameState.drawStatusIcon(graphics, 34, x, y);
	           drawBody(graphics, x, y);
	           drawBorder(graphics, x, y);
	        }

	        drawOverlay(graphics, x, y);
	        drawDetails(graphics, x, y);
	     }
	  }
