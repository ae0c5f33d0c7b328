import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.app.Headless;

/** A first start on a phone whose locale names a language picks it without the picker (own JVM). */
public class LocaleTest {
  @Test
  public void arabicLocalePicksTheLastLanguageAndLoadsTheMenu() throws Exception {
    System.setProperty("microedition.locale", "ar-EG");
    Headless.main(new String[] {"--appclassloader", "system", "SimpleMidlet"});
    GameTest.waitFor("the sound question", new GameTest.Condition() {
      boolean met() {
        return GameCanvas.instance != null && GameCanvas.instance.menuView.screenState == 2;
      }
    });
    assertEquals("ar", GameCanvas.languageCodes[GameCanvas.languageId]);
    assertEquals("Enable sound?", ResourceLoader.lookupString(18, GameCanvas.labels));
  }
}
