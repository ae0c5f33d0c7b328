public class SimpleMidlet extends GameMidlet {
  private DemoScreens loader;

  public SimpleMidlet() {
    loader = new DemoScreens(this);
  }

  public void startApp() {
    // The loader thread is started only on the first call; later resumes skip it and reach the
    // game only once loader.finished is set.
    if (!loader.started) {
      loader.started = true;
      (new Thread(loader)).start();
    }
    if (loader.finished) {
      try {
        super.startApp();
      } catch (Exception ex) {
        // A game that could not start ends, as the phone ends a MIDlet whose start fails.
        ex.printStackTrace();
        notifyDestroyed();
      }
    }
  }

  public void pauseApp() {
    if (loader.finished) {
      try {
        super.pauseApp();
      } catch (Exception ex) {}
    }
  }

  public void destroyApp(boolean unconditional) {
    if (loader.finished) {
      try {
        super.destroyApp(unconditional);
      } catch (Exception ex) {}
    }
  }
}
