/*
 * Plays an audio file and runs a fixed timeline of visual scenes, each an inner class whose draw
 * is called once per frame. setup builds every scene up front, loading its images and sampling
 * their pixels, and draw hands control to real, which picks the scene from millis() and drops
 * references to scenes whose slot has passed. All scenes share the applet's drawing state (fill,
 * stroke, font, background), so each sets what it needs before drawing. Several scenes index image
 * pixels with the window width as row stride, so those images must be at least window-sized.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;

public class instansseille extends PApplet {

  Minim minim;
  AudioPlayer song;

  Title title;
  Credits credits;
  PictureWave bridge;
  Disolve mrt, hello;
  MetaPicture welho;
  Threshold otto;
  Snakes linkki, dragon;
  Greets greets;

  boolean first = true;

  public void setup() {
    // 768*4/3 is 1024, so the window is 1024 by 768 and the 8-pixel sampling grids below hold 128
    // by 96 cells.
    size(768*4/3, 768);
    frameRate(30);

    // A fixed seed makes the random dot velocities and fade steps repeat identically on every run.
    randomSeed(2);

    minim = new Minim(this);
    song = minim.loadFile("demo.wav");
    // The scene timeline is driven by millis() since sketch start, not by the player's position.
    song.play();

    // Building every scene here puts all image loading and pixel sampling before the first frame
    // is drawn.
    title = new Title();
    credits = new Credits();
    bridge = new PictureWave("silta.png");
    mrt = new Disolve("mrt.png", false, true);
    hello = new Disolve("hello.png", false, true);
    welho = new MetaPicture();
    otto = new Threshold();
    linkki = new Snakes(true, "linkki.png", 4);
    dragon = new Snakes(false, "dragon.png", 4);
    greets = new Greets();
    
    background(0);
  }

  public void draw() {
    real();
  }

  // Scene schedule, driven by elapsed milliseconds since start
  public void real() {
    // Each test calls millis() again. Because time only grows, a slot never recurs, so nulling an
    // earlier scene in a later branch cannot leave a null to be drawn.
    if (millis() < 30000) {
      title.draw();
    } else if (millis() < 37000) {
      title = null;
      // Credits.fade runs before Credits.draw, so the first image's dots brighten from grey before
      // they start to vanish.
      credits.fade();
    } else if (millis() < 72200) {
      credits.draw();
    } else if (millis() < 89200) {
      credits = null;
      bridge.draw();
    } else if (millis() < 106700) {
      bridge = null;
      linkki.draw();
    } else if (millis() < 124000) {
      linkki = null;
      mrt.draw();
    } else if (millis() < 142000) {
      mrt = null;
      hello.draw();
    } else if (millis() < 159500) {
      hello = null;
      // The dragon Snakes never clears the screen, so the screen is blacked out once on entering
      // this slot to start its trails from black.
      if (first) {
        first = false;
        background(0);
      }
      dragon.draw();
    } else if (millis() < 179000) {
      dragon = null;
      otto.draw();
    } else if (millis() < 214000) {
      otto = null;
      welho.draw();
    } else if (millis() < 270000) {
      // Greets is never nulled. After 270 s the screen is only cleared each frame.
      greets.draw();
    } else {
      background(0);
    }
  }

  /**
   * A scene with no effect: draw only calls the empty update.
   */
  class Dummy {
    public void draw() {
      update();
    }

    public void update() {
    }
  }

  /**
   * Scrolls one name at a time up from y 600. Its alpha rises by 7 per frame until it passes 200,
   * falls from y 400 on, and at y 300 the next name starts. Traced at 4 px per frame: alpha tops
   * out at 203 after 29 frames, the fall starts at frame 50, and 25 steps of -7 leave 28 before
   * the reset at frame 75.
   */
  class Greets {
    Disolve boobs;
    ArrayList names;
    /**
     * Starts at 1 because the constructor already shows entry 0.
     */
    int name_i = 1;
    String name;
    float start_y = 600;
    float end_y = 300;
    float fade_y = 400;
    float current = start_y;
    float speed = 4;
    float a = 0, da = 7;
    boolean fading = false;
    PFont f;

    Greets() {
      boobs = new Disolve("tits2.png", false, false);
      f = createFont("Arial bold", 85);
      names = new ArrayList();
      names.add("King Thrill");
      names.add("Tekotuotanto");
      names.add("Hot Lambda Lovin'");
      names.add("Codegrove");
      names.add("Ziticca");
      names.add("Hekku2");
      names.add("Nightowl");
      names.add("Pixelmoth");
      names.add("quillfox");
      name = (String) names.get(0);
    } 

    public void draw() {
      textFont(f);
      boobs.draw();
      fill(137, 0, 188);
      text("We Greet", 20, 120);
      text("with tits:", 20, 200);

      // The fading flag makes the sign flip happen once per name, not on every frame below y 400.
      if (current <= fade_y && fading == false) {
        da *= -1;
        fading = true;
      }
      if (current <= end_y) {
        current = start_y;
        a = 0;
        da *= -1;
        fading = false;
        if (name_i < names.size()) {
          name = (String) names.get(name_i);
          name_i++;
        }else{
          // After the last name a blank string keeps cycling, so the scene draws no name until the
          // timeline ends.
          name = " ";
        }
      }
      if (a<200 || fading) {
        a += da;
      }
      fill(47, 96, 255, a);
      text(name, 20, current);
      current -= speed;
    }
  }

  class Snake_pixel {
    float x, y, dx, dy;
    int c;

    Snake_pixel(float x, float y, float dx, float dy, int c) {
      this.x = x; 
      this.y = y; 
      this.dx = dx; 
      this.dy = dy; 
      this.c = c;
    }

    public void draw() {
      stroke(c);
      point(x, y);
    }

    public void update() {
    }
  }

  /**
   * Samples the image every step pixels into points that keep the sampled colour. Each frame every
   * point tries a random jitter of at most 0.14 px per axis. It moves and is plotted only if the
   * image pixel at the target differs from its own colour, so points creep over areas of other
   * colours. With clear false, plotted points pile up into trails.
   */
  class Snakes {
    ArrayList points;
    PImage pic;
    boolean clear;

    Snakes(boolean clear, String fileName, int step) {
      this.clear = clear;
      pic = loadImage(fileName);
      pic.loadPixels();
      points = new ArrayList();
      int c;
      for (int y = step/2; y < height; y += step) {
        for (int x = step/2; x < width; x += step) {
          // Row stride is the window width, so the image must be at least as wide and tall as the
          // window.
          c = pic.pixels[y*width+x];
          points.add(new Snake_pixel(x, y, random(-10, 10), random(-10, 10), c));
        }
      }
    }

    public void draw() {
      if (clear) {
        background(0);
      }
      for (int i=0; i<points.size(); i++) {
        Snake_pixel p = (Snake_pixel) points.get(i);
        float x = p.x + p.dx*0.014f, y = p.y + p.dy*0.014f;
        if (x <= 0 || x >= width) {
          p.dx *= -1;
        }
        if (y <= 0 || y >= height) {
          p.dy *= -1;
        }
        // A computed index outside the pixel array throws. The empty catch leaves that point
        // unmoved and undrawn for this frame.
        try {
          if (pic.pixels[(int)(y*width+x)] != p.c) {
            p.x = x; 
            p.y = y;
            p.draw();
          }
        }
        catch(Exception e) {
        }
        p.dx = random(-10, 10); 
        p.dy = random(-10, 10);
      }
    }
  }

  /**
   * Draws a full-screen plasma each frame and overlays a mask of the image. Pixels at or below the
   * brightness threshold are painted one cycling colour, and the rest are fully transparent, so
   * the plasma shows through the bright parts. update swings the threshold and the three colour
   * channels back and forth.
   */
  class Threshold {
    PImage pic;
    float thres, speed, bb, br, bg, bmin, bmax, blue, green, red;
    PGraphics pg, plasma;

    Threshold() {
      pic = loadImage("otto.png");
      pg = createGraphics(pic.width, pic.height, JAVA2D);
      plasma = createGraphics(pic.width, pic.height, JAVA2D);
      thres = 0.5f;
      speed = 0.005f;
      blue = 5;
      red = 2;
      green = 1;
      bg = 150;
      br = 150;
      bb = 150;
      bmin = 50;
      bmax = 205;
    }

    public void draw() {
      update();
      int bcol;
      background(0);

      float d1 = 25;
      float d2 = 25;
      int w = 2;
      // c1 and c2 scale the frame count into phases, so the plasma pattern changes every frame.
      float c1 = frameCount*0.61655617f;
      float c2 = frameCount*-3.6352262f;

      float v1, v2;

      plasma.beginDraw();
      plasma.loadPixels();
      for (int x=0; x<pg.width; x++) {
        d2 = 25;
        // v2 depends only on the column, so it is computed once per column and reused for every
        // row.
        v2 = 128+128*sin(radians(d1)*sin(radians(c1)));
        for (int y=0; y<plasma.height; y++) {
          v1  = v2;
          v1 += 128+128*sin(radians(d2)*sin(radians(c2)));
          v1 += 128+128*sin(radians((d1+d2+frameCount*5)/2));
          // Each of the three terms lies in 0..256, so their average does too.
          v1 /= 3;
          plasma.pixels[x + y * plasma.width] = color(v1, 255-v1/2, 255);
          d2 += w;
        }
        d1 += w;
      }

      plasma.updatePixels();
      plasma.endDraw();
      image(plasma, 0, 0, width, height);

      bcol = color(br, bg, bb);
      // Alpha 0 makes these mask pixels invisible whatever their RGB.
      int transparent = color(255, 255, 0, 0);

      pg.beginDraw();
      pg.loadPixels();
      int i, p, result;
      float b;
      for (int y = 0; y < pic.height; y++) {
        for (int x = 0; x < pic.width; x++) {
          i = y * pic.width + x;
          p = pic.pixels[i];
          b = red(p)+green(p)+blue(p);
          // Channel sum 0..765 is scaled to 0..1. For example, grey (100,100,100) gives 300/765 ≈
          // 0.39 and is painted while the threshold is 0.5.
          if (b/765.0f <= thres) {
            result = bcol;
          } else {
            result = transparent;
          }
          pg.pixels[y * pg.width + x] = result;
        }
      }
      pg.updatePixels();
      pg.endDraw();
      image(pg, 0, 0, width, height);
    }

    public void update() {
      // Each value is tested before it is stepped, so it overshoots its bound by one step before
      // reversing. bb, stepping by 5 from 150, swings 45..210. The threshold takes about 60 frames
      // to go from 0.5 to 0.8.
      if (thres <= 0.2f || thres >= 0.8f) {
        speed *= -1;
      }
      thres += speed;

      if (bb > bmax || bb < bmin) {
        blue *= -1;
      }
      bb += blue;
      if (bg > bmax || bg < bmin) {
        green *= -1;
      }
      bg += green;
      if (br > bmax || br < bmin) {
        red *= -1;
      }
      br += red;
    }
  }

  /**
   * A blob whose field falls off as radius over distance and which bounces inside a 512 by 384
   * box.
   */
  class Metaball {
    float x, y, dx, dy, speed, radius;

    Metaball(float x, float y, float dx, float dy, float speed, float radius) {
      this.x = x;
      this.y = y;
      this.dx = dx;
      this.dy = dy;
      this.speed = speed;
      this.radius = radius;
    }

    /**
     * Equals 1 at a distance equal to radius. With radius 40, a point 80 px away gets 0.5. At the
     * exact centre the float division gives infinity.
     */
    public float field(float x2, float y2) {
      return radius/sqrt((x2-x)*(x2-x)+(y2-y)*(y2-y));
    }

    /**
     * MetaPicture calls this once per pixel per ball, so per frame a ball moves up to 0.00005 px
     * times the pixel count. For a 512 by 384 image that is about 9.8 px.
     */
    public void update() {
      if (x <= 0 || x >= 512) {
        dx *= -1;
      }
      if (y <= 0 || y >= 384) {
        dy *= -1;
      }
      x += dx*speed;
      y += dy*speed;
    }
  }

  class MetaPicture {
    PImage pic;
    ArrayList balls;
    PGraphics pg;

    MetaPicture() {
      pic = loadImage("wleho.png");
      pic.loadPixels();
      pg = createGraphics(pic.width, pic.height, JAVA2D);
      balls = new ArrayList();
      balls.add(new Metaball(100, 100, random(-10, 10), random(-10, 10), 0.000005f, 40));
      balls.add(new Metaball(30, 30, random(-10, 10), random(-10, 10), 0.000005f, 40));
      balls.add(new Metaball(300, 300, random(-10, 10), random(-10, 10), 0.000005f, 40));
    }

    public void draw() {
      background(0);
      int c;

      pg.beginDraw();
      pg.loadPixels();
      for (int y = 0; y < pic.height; y++) {
        for (int x = 0; x < pic.width; x++) {
          float sum = 0;
          for (int b = 0; b < balls.size(); b++) {
            Metaball metaball = (Metaball) balls.get(b);
            metaball.update();
            sum += metaball.field(x, y);
          }
          int p = pic.pixels[y*pic.width+x];

          // The field sum picks the band. Above 0.9 the image brightens and glows, between 0.7
          // and 0.9 it dims a little, between 0.68 and 0.7 it keeps the original, and below that
          // it darkens by sum*300+20, which gives dark edges around the blobs.
          if (sum > 0.9f) {
            // Example: sum 1.0 adds 40 - 15 = 25 to each channel.
            float blueOffset = blue(p)+sum*40-15;
            float greenOffset = green(p)+sum*40-15;
            float redOffset = red(p)+sum*40-15;
            c = color(redOffset, greenOffset, blueOffset);
          } else if (sum > 0.7f) {
            float blueOffset = blue(p)+sum*20-50;
            float greenOffset = green(p)+sum*20-50;
            float redOffset = red(p)+sum*20-50;
            c = color(redOffset, greenOffset, blueOffset);
          } else if (sum > 0.68f) {
            c = color(red(p), green(p), blue(p));
          } else {
            float blueOffset = blue(p)-sum*300-20;
            float greenOffset = green(p)-sum*300-20;
            float redOffset = red(p)-sum*300-20;
            c = color(redOffset, greenOffset, blueOffset);
          }
          pg.pixels[y*pg.width+x] = c;
        }
      }
      pg.updatePixels();
      pg.endDraw();
      image(pg, 0, 0, width, height);
    }
  }

  /**
   * An 8 px circle that drifts by its fixed velocity and can darken slowly.
   */
  class Pixel {
    float x, y, dx, dy, speed;
    int c;
    float rate = 0.0001f;

    Pixel(float x, float y, float dx, float dy, float speed, int c) {
      this.x = x; 
      this.y = y; 
      this.dx = dx;
      this.dy = dy;
      this.speed = speed; 
      this.c = c;
    }

    public void draw() {
      fill(c);
      ellipse(x, y, 8, 8);
    }

    public void update(boolean fade, boolean move) {
      if (move) {
        x += dx*speed;
        y += dy*speed;
      }
      if (fade) {
        float gC = green(c);
        float rC = red(c);
        float bC = blue(c);
        // This local shadows the speed field. Each call darkens every channel by a random
        // 0..0.001.
        float speed = random(0, 10)*rate;
        c = color(rC-speed, gC-speed, bC-speed);
      }
    }
  }

  /**
   * Turns the image into a 128 by 96 grid of coloured dots, 12288 in all, sampled every 8 px. Each
   * dot keeps the random velocity set here, so with move on it drifts up to 0.05 px per frame on
   * its own heading. Over a 17 s slot at 30 fps that is at most about 25 px.
   */
  class Disolve {
    PImage pic;
    ArrayList dots;
    boolean fade, move;

    Disolve(String fileName, boolean fade, boolean move) {
      this.fade = fade;
      this.move = move;
      pic = loadImage(fileName);
      pic.loadPixels();
      dots = new ArrayList();
      int c;
      for (int y = 4; y < height; y += 8) {
        for (int x = 4; x < width; x += 8) {
          // The row stride is the window width, so the image must be as wide as the window.
          c = pic.pixels[y*width+x];
          dots.add(new Pixel(x, y, random(-10, 10), random(-10, 10), 0.005f, c));
        }
      }
    }

    public void draw() {
      background(0);
      noStroke();
      for (int i=0; i<dots.size(); i++) {
        Pixel p = (Pixel) dots.get(i);
        p.update(fade, move);
        p.draw();
      }
    }
  }

  /**
   * Redraws the image with each pixel shifted right by sin(phase)*10. The phase rises 1 degree per
   * pixel along a row and restarts at offset on each row, and offset gains 5 degrees per frame, so
   * the ripple moves over time. pg is never cleared, so cells not written this frame keep earlier
   * values.
   */
  class PictureWave {
    PImage pic;
    PGraphics pg;
    float deg, rad, offset;
    int black;

    PictureWave(String fileName) {
      deg = 360;
      rad = radians(deg);
      offset = 360;
      black = color(0);
      pic = loadImage(fileName);
      pic.loadPixels();
      pg = createGraphics(pic.width, pic.height+10, JAVA2D);
    }

    public void draw() {
      background(0);
      pg.beginDraw();
      pg.loadPixels();
      for (int y = 0; y < pic.height; y++) {
        for (int x = 0; x < pic.width; x++) {
          int i = y*pic.width + x;
          int c = pic.pixels[i];
          float move = x+sin(rad)*10;
          // Skips a shift that would land left of the row start.
          if (move >= 0) {
            pg.pixels[y*pg.width + PApplet.parseInt(move)] = c;
          }
          update();
        }
        deg = offset;
        rad = radians(deg);
      }
      offset += 5;
      pg.updatePixels();
      pg.endDraw();
      // Stretched 30 px wider and 50 px taller and shifted up and left.
      image(pg, -30, -20, width+30, height+50);
    }

    public void update() {
      deg += 1;
      rad = radians(deg);
    }
  }

  /**
   * Shows the current system time and a fixed caption, with the joined status lines scrolling
   * across. position starts at width, which is valid because the object is built in setup after
   * size().
   */
  class Title {
    String[] n = new String[3];
    String time;
    ArrayList texts;
    String message;
    PFont timeF, textsF;
    float speed = 5.6f, position = width;

    Title() {
      timeF = createFont("Arial", 120);
      textsF = createFont("Arial", 40);

      texts = new ArrayList();
      texts.add("Precalc");
      texts.add("Fetching source");
      texts.add("Compiling source");
      texts.add("Calculating variables");
      texts.add("Initializing matrices");
      texts.add("Initializing pixels");
      texts.add("Processing thresholds");
      texts.add("Ordering pepperoni & blue cheese pizza");
      texts.add("and some beer");
      texts.add("Starting the demo");
      message = "";
      for (int i=0; i<texts.size();i++) {
        message += (String) texts.get(i);
        // Ten spaces separate the entries in the scrolling line.
        message += "          ";
      }
    } 

    public void draw() {
      background(0);
      update();
      textFont(timeF);
      text(time, 290, height/2-100);
      text("realtime graphics", 50, height/2+50);
      textFont(textsF);
      // The message starts at the right edge and scrolls 5.6 px left per frame.
      text(message, position, 600);
      position -= speed;
    }

    /**
     * Pads each field to two digits, so 9:05:30 becomes "09:05:30" after the join.
     */
    public void update() {
      if (hour() < 10)
        n[0] = "0" + Integer.toString(hour());
      else
        n[0] = Integer.toString(hour());

      if (minute() < 10)
        n[1] = "0" + Integer.toString(minute());
      else
        n[1] = Integer.toString(minute());

      if (second() < 10)
        n[2] = "0" + Integer.toString(second());
      else
        n[2] = Integer.toString(second());

      time = join(n, ":");
    }
  }

  /**
   * A grey circle whose brightness is alpha. fade draws a separate brightness that rises from 10
   * by a random 0..1 per call.
   */
  class Dot {
    int x, y, size;
    float alpha, fade_a;
    boolean important;

    Dot(int x, int y, int size, float alpha, boolean important) {
      this.x = x;
      this.y = y;
      this.size = size;
      this.alpha = alpha;
      this.important = important;
      this.fade_a = 10;
    }

    public void draw() {
      if (alpha != 0) {
        fill(alpha);
        ellipse(x, y, size, size);
      }
    }

    public void fade() {
      fill(fade_a);
      ellipse(x, y, size, size);
      fade_a += random(0, 10)*0.1f;
    }

    /**
     * Returns true once alpha is used up. Important dots lose 1.5 per call, so 255 lasts 170
     * calls. Others lose 5, so 240 lasts 48 calls, which makes the background vanish first and
     * leaves the image shape.
     */
    public boolean update() {
      if (alpha > 0) {
        if (important) {
          alpha -= 1.5f;
        } else {
          alpha -= 5;
        }
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Turns each of six images into a list of 12288 dots and shows one list at a time. Random aging
   * removes dots, and whenever the shown list drops below 6000 dots, the next list in all takes
   * over. Removal changes the stored lists themselves.
   */
  class Credits {
    ArrayList current, all;
    int current_i = 0;

    Credits() {
      PImage jypa = loadImage("jypa.png");
      PImage indei = loadImage("indei.png");
      PImage pakko = loadImage("pakko.png");
      PImage presents = loadImage("presents.png");
      PImage second = loadImage("second.png");
      PImage instanssi = loadImage("instanssi.png");

      instanssi.loadPixels();
      jypa.loadPixels();
      indei.loadPixels();
      pakko.loadPixels();
      presents.loadPixels();
      second.loadPixels();

      all = new ArrayList();
      pixelate(all, instanssi);
      pixelate(all, pakko);
      pixelate(all, presents);
      pixelate(all, second);
      pixelate(all, jypa);
      pixelate(all, indei);

      current = (ArrayList) all.get(0);
    }

    public void pixelate(ArrayList p, PImage pic) {
      ArrayList dots = new ArrayList();
      int blackColor = color(0);
      for (int y = 4; y < height; y += 8) {
        for (int x = 4; x < width; x += 8) {
          // A dot counts as important when its sample is anything but pure black.
          if (pic.pixels[y*width+x] != blackColor)
            dots.add(new Dot(x, y, 8, 255, true));
          else
            dots.add(new Dot(x, y, 8, 240, false));
        }
      }
      p.add(dots);
    }

    public void draw() {
      update();
      background(0);
      noStroke();
      for (int i=0; i<current.size(); i++) {
        Dot d = (Dot) current.get(i);
        boolean remove = false;
        // About 4 in 9 dots age each frame; a dot is removed once its own alpha is used up, and
        // i steps back so the dot that moves into its place is not skipped.
        if (random(1, 10) > 6) {
          remove = d.update();
        }
        if (remove) {
          current.remove(i--);
        } else {
          d.draw();
        }
      }
    }

    public void fade() {
      background(0);
      noStroke();
      for (int i=0; i<current.size(); i++) {
        Dot d = (Dot) current.get(i);
        d.fade();
      }
    }

    public void update() {
      // Once the lists run out, the last list keeps draining.
      if (current.size() < 6000) {
        if (current_i < all.size())
          current = (ArrayList) all.get(current_i++);
      }
    }
  }

  /**
   * Starts the sketch in present mode with a grey surround and no stop button.
   */
  static public void main(String _args[]) {
    PApplet.main(new String[] { 
      "--present", "--bgcolor=#666666", "--hide-stop", "instansseille"
    }
    );
  }
}
