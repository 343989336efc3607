/*
 * Tests check the sketch's scenes against pixels and fields on one shared instance. start()
 * launches that instance once with a fixed clock, and picture() writes generated PNGs for scenes
 * to load. Each test builds a scene through the shared sketch's inner-class constructors, calls
 * draw() or update() and reads back pixels or fields. The schedule test swaps the sketch's scene
 * fields for recording stubs and leaves most of them null, so the tests after it build their own
 * scenes rather than use the sketch's.
 */
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.function.IntUnaryOperator;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.core.PImage;

// The tests share one sketch started as main starts it, under Xvfb with the stand-in sound card.
// millis() answers `now`, and draw() stops the loop after setup(), so the tests call the scenes
// themselves. The start test sorts first, before the schedule test lets the scenes go.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class instansseilleTest {
  /**
   * Opaque ARGB values, as pixels[] and get() return them; picture() ORs BLACK in so every
   * generated pixel has full alpha.
   */
  static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;
  /**
   * Value the sketch's millis() returns; tests set it before calling real() to choose which scene
   * runs.
   */
  static int now;
  /**
   * All scenes are created through this instance with s.new, so they draw on its screen.
   */
  static instansseille s;

  /**
   * A class rule makes the folder once for all tests, so files from picture() stay readable across
   * tests.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception {
    // Freezing millis() at now and stopping the loop in draw() keeps the animation thread from
    // changing state while tests call scenes directly.
    s = new instansseille() {
      public int millis() {
        return now;
      }

      public void draw() {
        noLoop();
      }
    };
    PApplet.runSketch(new String[] { "--present", "--bgcolor=#666666", "--hide-stop", "instansseille" }, s);
    // Polls every 100 ms for up to 600 tries, about a minute, until frameCount reaches 2.
    for (int i = 0; i < 600 && s.frameCount < 2; i++) Thread.sleep(100);
    assertTrue("setup() and the first frame ran", s.frameCount >= 2);
  }

  // A picture of the given size whose pixel i has the RGB colour(i), saved where a scene loads it.
  static String picture(int w, int h, IntUnaryOperator colour) throws Exception {
    // With colour i -> i, pixel (12,12) gets RGB 12 * 1024 + 12, which the dissolve tests read
    // back.
    PImage pic = s.createImage(w, h, PApplet.RGB);
    for (int i = 0; i < pic.pixels.length; i++) pic.pixels[i] = BLACK | colour.applyAsInt(i);
    // newFile() reserves a unique name; the added .png gives save() its format and a distinct
    // path.
    String path = tmp.newFile().getPath() + ".png";
    pic.save(path);
    return path;
  }

  @Test
  public void atStartMusicPlaysAndEverySceneIsBuilt() {
    assertEquals(1024, s.width);
    assertEquals(768, s.height);
    // Either condition passes, so the check holds whether or not playback is still running.
    assertTrue("demo.wav plays", s.song.isPlaying() || s.song.position() > 0);
    for (Object scene : Arrays.asList(s.title, s.credits, s.bridge, s.mrt, s.hello, s.welho, s.otto, s.linkki, s.dragon, s.greets))
      assertNotNull(scene);
  }

  @Test
  public void scheduleDrawsEachSceneInItsWindow() {
    // Records, in call order, which stub ran for each real() call.
    final ArrayList drawn = new ArrayList();
    s.title = s.new Title() { public void draw() { drawn.add("title"); } };
    s.credits = s.new Credits() {
      public void fade() { drawn.add("fade"); }
      public void draw() { drawn.add("credits"); }
    };
    s.bridge = s.new PictureWave("silta.png") { public void draw() { drawn.add("bridge"); } };
    s.linkki = s.new Snakes(true, "linkki.png", 4) { public void draw() { drawn.add("linkki"); } };
    s.mrt = s.new Disolve("mrt.png", false, true) { public void draw() { drawn.add("mrt"); } };
    s.hello = s.new Disolve("hello.png", false, true) { public void draw() { drawn.add("hello"); } };
    s.dragon = s.new Snakes(false, "dragon.png", 4) { public void draw() { drawn.add("dragon"); } };
    s.otto = s.new Threshold() { public void draw() { drawn.add("otto"); } };
    s.welho = s.new MetaPicture() { public void draw() { drawn.add("welho"); } };
    s.greets = s.new Greets() { public void draw() { drawn.add("greets"); } };
    // Window edges in milliseconds; the loop calls real() at each window's first and last
    // millisecond, so every window should log its scene twice, 11 windows giving 22 entries.
    int[] starts = { 0, 30000, 37000, 72200, 89200, 106700, 124000, 142000, 159500, 179000, 214000, 270000 };
    for (int k = 0; k + 1 < starts.length; k++) {
      now = starts[k];
      s.real();
      now = starts[k + 1] - 1;
      s.real();
    }
    // The 30000 to 36999 window calls credits.fade() rather than draw(), so the credits appear as
    // two separate windows.
    assertEquals(Arrays.asList("title", "title", "fade", "fade", "credits", "credits", "bridge", "bridge", "linkki",
        "linkki", "mrt", "mrt", "hello", "hello", "dragon", "dragon", "otto", "otto", "welho", "welho", "greets",
        "greets"), drawn);
    // Once its window has passed, each of these scene fields is null; welho and greets are not
    // checked.
    for (Object scene : Arrays.asList(s.title, s.credits, s.bridge, s.linkki, s.mrt, s.hello, s.dragon, s.otto))
      assertNull(scene);
    assertFalse("the dragon's wipe is done once", s.first);

    // From 270000 on, real() paints black over the white background and calls no scene, so the log
    // stays at 22.
    s.background(255);
    now = 270000;
    s.real();
    assertEquals(BLACK, s.get(500, 400));
    assertEquals(22, drawn.size());
  }

  @Test
  public void titleShowsClockAndScrolls() {
    instansseille.Title title = s.new Title();
    SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
    // Reading the clock before and after draw() lets the check pass if the second ticks over in
    // between.
    String before = clock.format(new Date());
    title.draw();
    String after = clock.format(new Date());
    assertTrue(title.time, title.time.equals(before) || title.time.equals(after));
    // One draw moves the message from the right edge, 1024, left by 5.6.
    assertEquals("the message scrolls left", 1024 - 5.6f, title.position, 0.001f);
  }

  @Test
  public void creditsTurnLogosIntoDots() {
    instansseille.Credits credits = s.new Credits();
    // Dots sit on an 8-pixel grid offset by 4, giving 128 by 96 dots; dot 1 is at (12, 4).
    PImage logo = s.createImage(1024, 768, PApplet.RGB);
    Arrays.fill(logo.pixels, BLACK);
    logo.pixels[4 * 1024 + 12] = WHITE;  // a grid point
    logo.pixels[4 * 1024 + 13] = WHITE;  // off the grid
    ArrayList lists = new ArrayList();
    credits.pixelate(lists, logo);
    ArrayList dots = (ArrayList) lists.get(0);
    assertEquals(128 * 96, dots.size());
    for (int i = 0; i < dots.size(); i++) {
      instansseille.Dot dot = (instansseille.Dot) dots.get(i);
      assertEquals(i == 1, dot.important);
      // Dots over white logo pixels start at alpha 255 and are marked important; all others start
      // at 240.
      assertEquals(i == 1 ? 255 : 240, dot.alpha, 0);
    }

    // the logo's dots fade by 1.5 a step, the background's by 5, and a dot is spent at 0
    instansseille.Dot logoDot = (instansseille.Dot) dots.get(1), background = (instansseille.Dot) dots.get(0);
    // update() returns true only for a spent dot, so neither fresh dot is spent yet.
    assertFalse(logoDot.update() || background.update());
    assertEquals(253.5f, logoDot.alpha, 0);
    assertEquals(235, background.alpha, 0);
    background.alpha = 0;
    assertTrue(background.update());

    // the next logo takes over below 6000 dots; after the last one the list is kept
    credits.current_i = 5;
    credits.current = new ArrayList(Collections.nCopies(6000, null));
    credits.update();
    assertEquals(6000, credits.current.size());
    credits.current.remove(0);
    credits.update();
    assertSame(credits.all.get(5), credits.current);
    ArrayList last = new ArrayList();
    credits.current = last;
    // After that switch, update() leaves an empty current list in place.
    credits.update();
    assertSame(last, credits.current);
  }

  @Test
  public void bridgeRowsFollowAScrollingSine() throws Exception {
    // Only column 170 is white, so its shifted position shows each row's offset.
    instansseille.PictureWave wave = s.new PictureWave(picture(1024, 768, i -> i % 1024 == 170 ? WHITE : 0));
    wave.draw();
    // x 170 is at 360 + 170 degrees: sin(530) * 10 = 1.7
    assertEquals(WHITE, wave.pg.pixels[5 * 1024 + 171]);
    assertEquals(BLACK, wave.pg.pixels[5 * 1024 + 170]);
    wave.draw();
    // a frame on, the rows after the first start 5 degrees later: sin(535) * 10 = 0.9
    assertEquals(WHITE, wave.pg.pixels[5 * 1024 + 170]);
    assertEquals(BLACK, wave.pg.pixels[5 * 1024 + 171]);
  }

  @Test
  public void snakesCrawlWhereThePictureDiffers() throws Exception {
    // black in the top 8 rows, below them each 4x4 block has a colour of its own
    String blocks = picture(1024, 768, i -> i < 8 * 1024 ? 0 : i / 4096 * 256 + i % 1024 / 4);
    // Block colour is blockRow * 256 + blockColumn; i / 4096 is the block row because 4096 is four
    // rows of 1024. One point per 4x4 block gives 256 * 192 points.
    instansseille.Snakes keep = s.new Snakes(false, blocks, 4);
    assertEquals(256 * 192, keep.points.size());
    // Point 2 * 256 + 3 is block row 2, column 3, sampled at its centre: x 3 * 4 + 2 = 14, y 2 * 4
    // + 2 = 10, colour 0x203.
    instansseille.Snake_pixel sampled = (instansseille.Snake_pixel) keep.points.get(2 * 256 + 3);
    assertEquals(14, sampled.x, 0);
    assertEquals(10, sampled.y, 0);
    assertEquals(0xFF000203, sampled.c);

    // Point 0 at (2, 2) matches the black picture and stays; point 1 at (6, 2) is made white so it
    // differs and moves.
    instansseille.Snake_pixel still = (instansseille.Snake_pixel) keep.points.get(0);
    instansseille.Snake_pixel moving = (instansseille.Snake_pixel) keep.points.get(1);
    moving.c = WHITE;
    // With false, draw() leaves the white background at (500, 400); with true the screen there
    // ends black.
    s.background(255);
    keep.draw();
    assertTrue("a pixel moves where the picture differs from it", moving.x != 6 || moving.y != 2);
    assertEquals(2, still.x, 0);
    assertEquals(2, still.y, 0);
    assertEquals(WHITE, s.get(500, 400));

    s.new Snakes(true, blocks, 4).draw();
    assertEquals(BLACK, s.get(500, 400));
  }

  @Test
  public void dissolveDotsDriftApart() throws Exception {
    // Dot 128 + 1 is row 1, column 1 of the 8-pixel grid, at (12, 12).
    String path = picture(1024, 768, i -> i);
    // The last argument decides whether dots move: the true scene moves its dot, the false one
    // keeps it at (12, 12).
    instansseille.Disolve moving = s.new Disolve(path, false, true);
    instansseille.Disolve still = s.new Disolve(path, false, false);
    instansseille.Pixel dot = (instansseille.Pixel) moving.dots.get(128 + 1);
    assertEquals(BLACK | (12 * 1024 + 12), dot.c);
    moving.draw();
    still.draw();
    assertTrue(dot.x != 12 || dot.y != 12);
    dot = (instansseille.Pixel) still.dots.get(128 + 1);
    assertEquals(12, dot.x, 0);
    assertEquals(12, dot.y, 0);
  }

  @Test
  public void thresholdTintsDarkPixelsOverPlasma() {
    instansseille.Threshold otto = s.new Threshold();
    otto.pic = s.createImage(1024, 768, PApplet.RGB);
    // Left half grey 128 and right half grey 130, straddling the threshold after one update().
    for (int i = 0; i < otto.pic.pixels.length; i++)
      otto.pic.pixels[i] = i % 1024 < 512 ? s.color(128) : s.color(130);
    otto.draw();
    // update() took thres from 0.5 to 0.505: 3 * 128 / 765 is below it, 3 * 130 / 765 above
    assertEquals(0.505f, otto.thres, 0.0001f);
    // Pixels darker than thres take the tint (br, bg, bb); brighter ones show the plasma pixel.
    assertEquals(s.color(otto.br, otto.bg, otto.bb), s.get(100, 300));
    assertEquals(otto.plasma.pixels[300 * 1024 + 900], s.get(900, 300));

    // speed turns negative at 0.8, keeps its sign at 0.5 and turns positive at 0.2, so thres
    // swings between the two.
    otto.thres = 0.8f;
    otto.update();
    assertEquals(-0.005f, otto.speed, 0);
    otto.thres = 0.5f;
    otto.update();
    assertEquals(-0.005f, otto.speed, 0);
    otto.thres = 0.2f;
    otto.update();
    assertEquals(0.005f, otto.speed, 0);
  }

  @Test
  public void metaballsBrightenAndDarkenThePicture() {
    instansseille.MetaPicture welho = s.new MetaPicture();
    welho.pic = s.createImage(512, 384, PApplet.RGB);
    Arrays.fill(welho.pic.pixels, s.color(100));
    // One still ball at (100, 100) with strength 40; samples along row 100 at distances 20, 50, 58
    // and 200 cover bands of 40 / distance.
    welho.balls = new ArrayList(Arrays.asList(s.new Metaball(100, 100, 0, 0, 0, 40)));
    welho.draw();
    assertEquals(100 + 2 * 40 - 15, s.red(welho.pg.pixels[100 * 512 + 120]), 1);  // 40/20 = 2
    assertEquals(100 + 0.8f * 20 - 50, s.red(welho.pg.pixels[100 * 512 + 150]), 1);  // 40/50 = 0.8
    assertEquals(100, s.red(welho.pg.pixels[100 * 512 + 158]), 0);  // 40/58 = 0.69
    assertEquals(100 - 0.2f * 300 - 20, s.red(welho.pg.pixels[100 * 512 + 300]), 1);  // 40/200 = 0.2

    // Starting on the edges and moving outwards, after one update() far ends at (511, 383) and
    // near at (1, 1).
    instansseille.Metaball far = s.new Metaball(512, 384, 1, 1, 1, 40), near = s.new Metaball(0, 0, -1, -1, 1, 40);
    far.update();
    near.update();
    assertEquals(511, far.x, 0);
    assertEquals(383, far.y, 0);
    assertEquals(1, near.x, 0);
    assertEquals(1, near.y, 0);
  }

  @Test
  public void greetsShowEachNameThenBlanks() {
    instansseille.Greets greets = s.new Greets();
    // Clearing these dots leaves only the name drawn, so each frame's state depends on the names
    // alone.
    greets.boobs.dots.clear();
    ArrayList shown = new ArrayList();
    // Over 11 * 75 frames, each name should start at start_y once, followed by two blank names.
    for (int frame = 0; frame < 11 * 75; frame++) {
      greets.draw();
      float y = greets.current + greets.speed;  // where this frame's name was drawn
      if (y == greets.start_y) shown.add(greets.name);
      assertEquals("fading at y " + y, y <= greets.fade_y, greets.fading);
      assertEquals(greets.fading, greets.da < 0);
    }
    ArrayList expected = new ArrayList(greets.names);
    expected.addAll(Arrays.asList(" ", " "));
    assertEquals(expected, shown);
  }

  // Every dot is painted in its own colour.
  @Test
  public void dotsTakeTheirOwnColour() throws Exception {
    String path = picture(1024, 768, i -> i);
    // Setting fill to white first shows that dots take their colour from their own value, not the
    // current fill.
    s.fill(255);
    s.new Disolve(path, false, false).draw();
    assertEquals(BLACK | (4 * 1024 + 4), s.get(4, 4));
    assertEquals(BLACK | (4 * 1024 + 12), s.get(12, 4));

    s.fill(255);
    s.new Dot(4, 4, 8, 50, true).draw();
    // fade() on a dot of 100 leaves grey 10 at (12, 4).
    s.new Dot(12, 4, 8, 100, true).fade();
    assertEquals(s.color(50), s.get(4, 4));
    assertEquals(s.color(10), s.get(12, 4));
  }

  // A dot goes only when its own alpha is spent, and the dot after it is still drawn.
  @Test
  public void creditsRemoveOnlyExhaustedDots() {
    instansseille.Credits credits = s.new Credits();
    // Setting the index past the last logo stops update() from swapping in another list.
    credits.current_i = credits.all.size();
    credits.current = new ArrayList();
    credits.current.add(s.new Dot(4, 4, 8, 0, true));
    for (int x = 12; x < 1024; x += 8) credits.current.add(s.new Dot(x, 4, 8, 255, true));
    // Draws until the alpha-0 dot is removed, at most 100 frames.
    for (int frame = 0; frame < 100 && credits.current.size() == 128; frame++) credits.draw();
    assertEquals(127, credits.current.size());
    // Bright red at (12, 4) shows that the dot following the removed one was still drawn.
    assertTrue("the dot after the spent one is drawn", s.red(s.get(12, 4)) > 200);
  }
}
