package tallavex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** MIDlet entry point: creates the screens and handles the lifecycle. */
public class TallaVex extends MIDlet {
   static TallaVex instance;
   static Config mainScreen;
   static PaintCanvas3 screenController;
   static boolean started = false;
   static javax.microedition.lcdui.Display display;

   public TallaVex() {
      instance = this;
   }

   public void startApp() {
      // startApp runs again after every resume, so the screens are built only once and later calls
      // keep the existing state.
      if(!started) {
         mainScreen = new Config();
         screenController = new PaintCanvas3();
         started = true;
         display = Display.getDisplay(this);
         display.setCurrent(mainScreen);
      }
   }

   public void pauseApp() {
      // On pause, hold mode is switched on in the main canvas; nothing here switches it off again.
      PaintCanvas3.holdEnabled = true;
   }

   public void destroyApp(boolean unconditional) {
   }

   /**
    * After exit, instance is null, so any later platformRequest through TallaVex.instance would
    * throw.
    */
   public static void exit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }
}
