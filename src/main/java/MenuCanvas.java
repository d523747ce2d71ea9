/*
 * Draws every screen of the game except the race itself on one Canvas: the loading bar, sound
 * prompt, intro, main and pause menus, instructions, about text, score tables, player selection,
 * level-up, game-over and submission screens. Which one is drawn depends on the integer
 * introState. paint reads introState, and some of its branches also change it, so states 10, 12,
 * 16 and 30 to 33 act as one-pass transitions that redirect elsewhere and draw nothing. keyPressed
 * moves menuIndex, playerChoice and the volume, and activate turns the current state and selection
 * into the next state or hands control to the game canvas, the score form or the render task held
 * by the owning BaseJumping object.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

  // The MenuCanvas class is the Canvas subclass that's 
  // responsible for the menu/scoreboard/submission display.
final public class MenuCanvas extends Canvas {
  /**
   * Owning game object. Fonts, screen size, display, volume, music player, high scores, score form
   * and game canvas are all reached through it.
   */
  private BaseJumping game;
  
  /**
   * Order matters. activate maps row i to introState 10 + i: Start Game to 10, Instructions to 11,
   * Sound to 12, Top Score to 13, About to 15 and Exit to 16. Row 4 is handled separately. Row 2
   * is where the volume bar is drawn and where left/right change the volume.
   */
  String mainMenuItems[] = {
    "Start Game", "Instructions", "Sound", "Top Score", "Global Scorecard","About Example Games", "Exit"
  };
  /**
   * activate maps row i to introState 30 + i: 30 continues, 31 starts a new game, 32 returns to
   * the main menu and 33 shows the about screen.
   */
  private String pauseMenuItems[] = {
    "Continue Game", "New Game", "Main menu", "Exit"
  };
  /**
   * Element 0 is the header and elements 1 to 5 are table rows. drawScoreboard loops over this
   * array's length and reads scoreNames with the same index, so both arrays must stay the same
   * length.
   */
  String scoreValues[] = {"Score", " ", " "," "," ", " "};
  String scoreNames[] = {"Name"," "," "," "," ",""};
  /**
   * Drawn by drawSubmitText, centred, starting at y = 70 with 20 pixels between lines.
   */
  private String submitText[] = {
    "Submit your score to", "compete with gamers", "all round the globe.",  "(This feature will","depend on carrier ", "networks and handset", "compatibility.)"
  };
  
  /**
   * Shown in state 111, starting at y = 70 with 13-pixel spacing. With 12 lines the last one sits
   * at 70 + 13 * 11 = 213.
   */
  private String introText[] = {
    "Does the thought of", "jumping off a bridge", "make you wet your pants?",
    "Welcome then to the world","of BASE Jumping, a", "dangerous sport banned in", "most places where only", "the brave or the foolish","participate. Join the", "league and experience", "BASE jumping from the", "safety of your mobile phone."
    
  };
  
  /**
   * Shown in state 11 below the "Instructions" heading, starting at y = 86 with 12-pixel spacing.
   */
  private String instructionsText[] = {
    "Press 5 to jump and press", "5 again to open your", "parachute on time. Beat", "your opponents to win", "the chamionship. you move", "to the next level only", "after finishing first","in the previous level.","Earn money from successful","jumps and build up a", "fortune on the chamionship", "circuit."
  };
  
   /**
    * Shown in state 15, starting at y = 100 with 14-pixel spacing.
    */
   private String aboutText[] = {
    "Did you know that Fugu ", "is a fatal delicacy?","Now experience the same", "heart pounding but yet",
    "deliciously prepared", "menu of games ", "@www.examplegames.example. ","What r u waiting for? ", "Get Hooked!"
    
   };
  /**
   * Screen selector read by paint, keyPressed and activate. 0 is loading, 110 is the sound prompt,
   * 1 is the intro image, 111 is the intro text, 2 is the main menu, 3 is the pause menu, 20 is
   * player selection, 25 is playing, 21 is game over, 22 is level up, 23 is the overlay screen and
   * 44 is submission.
   */
  int introState;
  /**
   * Width in pixels of the red loading bar. It grows by 5 on each paint in state 0.
   */
  private int loadingProgress;
  
  private Image loadingImage;
  private Image introImage;
  private Image menuBackground;
  private Image level1Background;
  private Image level2Background;
  private Image level3Background;
  private Image level4Background;
  Image panelLogoImage;
  Image rankingBackground;
  Image buttonImage;
  private Image player1BackImage;
  private Image player2BackImage;
  private Image player3BackImage;
  private Image player4BackImage;
  private Image player1Image;
  private Image player2Image;
  private Image player3Image;
  private Image player4Image;
  /**
   * Neither gameOverImage nor overlayImage is loaded by the constructor, yet states 21 and 23 draw
   * them.
   */
  Image gameOverImage;
  private Image levelUpImage;
  Image overlayImage;

  private Image soundImage;
  private Image volumeOffImage;
  private Image volumeOnImage;
 /**
  * Highlighted row of whichever menu is showing: the main menu in state 2 or the pause menu in
  * state 3. Because both menus share it, transitions into a menu reset it to 0.
  */
 int menuIndex;
 /**
  * Used as a flag: 0 means the intro music is playing, 1 means it is stopped.
  */
 int musicStopped;
 /**
  * Selects the background in state 25 (0 to 3) and is the stage passed to loadStage on the
  * level-up screen.
  */
 int levelIndex;
 /**
  * Runner chosen on a 2x2 grid: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. The arrow
  * keys move it along those edges only, and it is copied to activeRunner when the game starts.
  */
 private int playerChoice;
  /**
   * Incremented on every paint of state 25 while on the third or fourth level. It is reset to 0
   * when a new game starts.
   */
  int stageCount;
 
  /**
   * The image loads share one try block. If any createImage throws, the stack trace is printed and
   * every image after that point stays null.
   */
  MenuCanvas(BaseJumping baseJumping) {
    String lines[] = {
            "a", "b", "c", "d", "e", "f", "g", 
             "h", "i", "j", "k", "l", "m", "n",
             "o", "p","q", "r", "s", "t","u", 
             "v", "w", "x","y", "z"
    };
    game = baseJumping;
    try {
 
    soundImage = Image.createImage("/sound.png");
    rankingBackground = Image.createImage("/ranking_bg.png");
    volumeOffImage= Image.createImage("/vol0.png");
    volumeOnImage= Image.createImage("/vol1.png");
    levelUpImage=Image.createImage("/levelup.png") ;
    loadingImage = Image.createImage("/loading.png");
    introImage = Image.createImage("/intro.png");
    menuBackground = Image.createImage("/menubg.png");
    Image menuFrameImage = Image.createImage("/title.png");
    panelLogoImage = Image.createImage("/panel/panel_logo.png");
    Image menuFrameImage2 = Image.createImage("/score/bar.png");
    
    level1Background = Image.createImage("/level1BG.png");
    level2Background = Image.createImage("/level2BG.png");
    level3Background = Image.createImage("/level3BG.png");
    level4Background = Image.createImage("/level4BG.png");
    
    Image buttonImage0 = Image.createImage("/btn.png");
    buttonImage = Image.createImage("/btn1.png");
     player1BackImage = Image.createImage("/player1b.png");
     player2BackImage = Image.createImage("/player2b.png");
     player3BackImage = Image.createImage("/player3b.png");
     player4BackImage = Image.createImage("/player4b.png");
     
      player1Image = Image.createImage("/player1.png");
    player2Image = Image.createImage("/player2.png");
    player3Image = Image.createImage("/player3.png");
    player4Image = Image.createImage("/player4.png");
    
    }catch(Exception error) {
      error.printStackTrace();

    }
    
    // country names grouped by initial letter
     String[][] countries =  {
           {"Algeria","Argentina","Armenia","Australia","Austria","Azerbaijan","other"},//a
           {"Bahrain","Bangladesh","Belgium","Bolivia","Bosnia","Botswana","Brazil","Brunei","Bulgaria","other"},//b
           {"Cambodia","Canada","Chile","China","Colombia","Croatia","Cuba","Cyprus","Czech Republic","other"},  //c
           {"Denmark","other"},//d
           {"Ecuador","Egypt","Estonia","Ethiopia","other"},//e
           {"Finland","France","other"},//f
           {"Germany","Ghana","Greece","other"},//g
           {"Hong Kong","Hungary","other"},//h
           {"India","Indonesia","Iran","Ireland","Israel","Italy","other"},//i
           {"Jamaica","Japan","Jordan","other"},//j
           {"Kazakhstan","Kenya","Kuwait","other"},//k
           {"Latvia","Lebanon","Libya","Lithuania","other"},//l
           {"Macao","Macedonia","Malaysia","Mauritius","Mexico","Morocco","other"},//m
           {"Namibia","Nepal","Netherlands","New Zealand","Nigeria","Norway","other"},//n
           {"Oman","other"},//o
           {"Pakistan","Paraguay","Peru","Philippines","Poland","Portugal","other"},//p
           {"Qatar","other"},//q
           {"Romania","Russia","other"},//r
           {"Saudi Arabia","Serbia","Singapore","Slovakia","Slovenia","South Africa","Spain","Sri Lanka","Sweden","Switzerland","Syria","other"},//s
           {"Taiwan","Tanzania","Thailand","Turkey","other"},//t
           {"Uganda","Ukraine","United Arab Emirates","United Kingdom","United States","Uruguay","other"},//u
           {"Venezuela","Vietnam","other"},//v     
           {"other"},//w
           {"other"},//x
           {"Yemen","other"},//y
           {"Zambia","Zimbabwe","other"},//z
      };
     
   
  }

  /**
   * Draws line i at y + dy * i. Anchor 17 is TOP|HCENTER, so x is the centre of each line.
   */
  private void drawLines(Graphics g, String aStrings[], int x, int y, int dy) {
    for (int i = 0; i < aStrings.length; i++) 
      game.boldFont.drawString(g, aStrings[i], x, y + dy * i, 17);
  }
  
  /**
   * Rows are 24 pixels apart. Each button is centred at x = 160 and its label sits 4 pixels below
   * the button's top. For example, with yBase 70, row 2 has its button at y = 118 and its text at
   * 122. The selected row uses regularFont and the others use boldFont.
   */
  private void drawMenu(Graphics g, String items[], int i, int yBase) {
    for (int j = 0; j < items.length; j++) {
      g.drawImage(buttonImage, 160, yBase + j * 24, 17);
      if (j == i){
          game.regularFont.drawString(g, items[j], 160, yBase + j * 24 + 4, 17);
         } 
      
      else{
game.boldFont.drawString(g, items[j], 160, yBase + j * 24+ 4, 17);
       }
      
    }
  }
  
  /**
   * Each call logs introState to standard output and then draws, or redirects, according to that
   * state.
   */
  public final void paint(Graphics g) {
      System.out.println("introState="+introState);
    switch(introState) {
      case 0:
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);
       // The bar advances only when a repaint happens, so loading lasts 20 paints. Steps of 5 from
       // 0 land exactly on 100, which the equality test below relies on.
       loadingProgress += 5;
        g.drawImage(loadingImage, game.screenWidth / 2, game.screenHeight / 2, 3);
        g.setColor(0x000000);
        // A black track 100 pixels wide, centred 60 pixels above the bottom edge, with the red
        // progress fill drawn over it.
        g.fillRect(game.screenWidth / 2 - 50, game.screenHeight - 60, 100, 8);
        g.setColor(0xFF0000);
        g.fillRect(game.screenWidth / 2 - 50, game.screenHeight - 60, loadingProgress, 8);
        if (loadingProgress == 100) {
        // Moves on to the sound prompt and clears the counter, so a later return to state 0
        // restarts from an empty bar.
        introState = 110;
        loadingProgress = 0;
      }
        break;
      case 110: // sound selection screen
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        g.drawImage(soundImage, game.screenWidth / 2, game.screenHeight / 2, 3);
        // Anchor 24 is TOP|RIGHT and anchor 20 is TOP|LEFT, which pins the labels to the bottom
        // corners. keyPressed handles # and * in state 110.
        game.boldFont.drawString(g, "No(#)", game.screenWidth - 10, game.screenHeight - 18, 24);
        game.boldFont.drawString(g, "Yes(*)", 10, game.screenHeight - 18, 20);
        break;
      case 1:
        g.drawImage(introImage, 0, 0, 20);
        break;
      case 2:// main menu
        g.drawImage(menuBackground, 0, 0, 20);
        drawMenu(g, mainMenuItems, menuIndex, 70);
        // The volume bar appears only while music plays and the Sound row is highlighted. Its y of
        // 73 + 2 * 24 = 121 lines it up with that row's button at 118.
        if (musicStopped==0 && menuIndex == 2){
           g.drawImage(volumeOffImage, game.screenWidth / 2+40, 73+(menuIndex*24), 20);
         
           // The clip width of 5 * volume reveals part of the "on" image: volume 3 shows 15
           // pixels, and volume 0 shows none. The full-screen clip is restored afterwards so later
           // drawing is not cut off.
           g.setClip(game.screenWidth / 2+40+9, 73+(menuIndex*24)+1, 5*game.volume, 15); 
          g.drawImage(volumeOnImage, game.screenWidth/2+40+9, 73+(menuIndex*24)+1, 20);
          g.setClip(0, 0, game.screenWidth, game.screenHeight); 
        }
     
        break;
 
      case 10: // start game: resume the paused race or choose a player
        // A paused race that is flagged resumed goes straight back to the game canvas. Otherwise
        // the state switches to player selection, which is drawn on the next paint.
        if (game.gameCanvas.resumed) {
          game.renderTask.state = 1;
          game.gameCanvas.resumed = false;
          game.display.setCurrent(game.gameCanvas);
          break;
        }
        menuIndex = 0;
        introState = 20;
        break;

      case 12: // toggle the music
        // Flips the music flag either way. Player exceptions are swallowed so the flag still
        // changes. Both branches then return to the main menu and request a repaint.
        if (musicStopped == 0) {
          musicStopped = 1;
          try {
            game.introPlayer.stop();
          } catch (Exception e) {
          }
          introState = 2;
          repaint();
          break;
        }
        musicStopped = 0;
        try {
          game.introPlayer.start();
        } catch (Exception e) {
        }
        introState = 2;
        repaint();
        break;

      case 14:
        drawScoreboard(g);
        break;

      case 16: // exit
        // Chosen from main menu row 6. The MIDlet is destroyed as soon as this state is painted.
        game.destroyApp(false);
        game.notifyDestroyed();
        break;

      // Level-up screen. Pressing fire here makes activate load the stage for levelIndex.
      case 22: // level up screen
        g.drawImage(menuBackground, game.screenWidth / 2, game.screenHeight / 2, 3);
        
        g.drawImage(levelUpImage,game.screenWidth / 2, game.screenHeight / 2, 3);  
      break;
      // Overlay screen. * submits the score the same way as state 21, and # returns to the main
      // menu.
      case 23:
        g.drawImage(menuBackground, game.screenWidth / 2, game.screenHeight / 2, 3);
        g.drawImage(overlayImage, game.screenWidth / 2, game.screenHeight / 2, 3);
        game.boldFont.drawString(g, "Submit(*)", 10, game.screenHeight - 18, 20);
       game.boldFont.drawString(g, "Menu(#)", game.screenWidth - 10, game.screenHeight - 18, 24);
        break;
       
      case 3: /*paused*/
       


        // Pause menu. Its first row starts lower than the main menu's, at y = 100.
        g.drawImage(menuBackground, 0, 0, 20);
        drawMenu(g, pauseMenuItems, menuIndex, 100);
        break;
        
      // States 30 to 33 come from activate in the pause menu. Each one redirects on this paint
      // without drawing.
      case 30: // pause menu: continue game
        introState = 10;
        break;
      case 31: // pause menu: new game
        game.gameCanvas.resumed = false;
        introState = 20;
        break;
      case 32: // pause menu: main menu
        menuIndex = 0;
        introState = 2;
        break;
      case 33: // pause menu: exit leads to the about screen
        introState = 15;
        break;

      // Submission screen. # opens the score form and * goes back to the main menu.
      case 44: // submitting data
        drawSubmitText(g);
        break;
      // Local top-score table built from the first five entries of game.highScores.scores, ranked
      // 1 to 5.
      case 13: // Scoreboard 
        g.drawImage(menuBackground, 0, 0, 20);
         game.boldFont.drawString(g, "Top Score", game.screenWidth/2, 70, 17);
        String rank[] = {"Rank","1","2","3","4", "5"};
        String score[] = {"Score", game.highScores.scores[0] + "", game.highScores.scores[1] + "", game.highScores.scores[2] + "", game.highScores.scores[3] + "",  game.highScores.scores[4] + ""};
        for (int j = 0; j < rank.length; j++) {
        
          // The header row is white. After that, even rows use 0xB3EEFF and odd rows use 0xC8F3FF,
          // which gives alternating stripes.
          if(j==0)
        {
          g.setColor(0xFFFFFF);
        
        }else if(j%2==0)
        {
          g.setColor(0xB3EEFF);
        }else if(j%2==1){
          
          g.setColor(0xC8F3FF);
          
        }
        
         // Row j has a band from 96 + 25j - 5 that is 30 pixels tall, so neighbouring bands
         // overlap by 5 pixels. For example, row 1 spans 116 to 146 and its text starts at 121.
         g.fillRect(60, 96+j*25-5, game.screenWidth-120, 30);
          Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL);
         g.setFont(f);
      game.boldFont.drawString(g, rank[j], 95, 96+j*25, 17);
      game.boldFont.drawString(g, score[j], 200, 96+j*25, 17);
      
        }
        g.setColor(0xFFFFFF); 
         // Vertical divider between the two columns, from y = 91 down to 70 + 36 * 6 - 5 = 281.
         g.drawLine(134, 91, 134, 70+36*rank.length-5);
        game.boldFont.drawString(g, "Back(*)", 10, game.screenHeight - 18, 20);
        break;
        
     // Intro text has no key prompt. Fire moves on to the main menu; the * key is ignored in this
     // state.
     case 111: // intro story
        g.drawImage(menuBackground, 0, 0, 20);
        drawLines(g, introText, game.screenWidth/2, 70, 13);
        
        break;
        
      case 11: // instructions
        g.drawImage(menuBackground, 0, 0, 20);
        game.boldFont.drawString(g, "Instructions", game.screenWidth/2, 68, 17);
    
        drawLines(g, instructionsText, game.screenWidth/2, 86, 12);
          game.boldFont.drawString(g, "Back(*)", 10, game.screenHeight - 18, 20);
        break;
      case 15: // Aboutscreen
        g.drawImage(menuBackground, 0, 0, 20);
          game.boldFont.drawString(g, "About Example Games", game.screenWidth/2, 70, 17);
        drawLines(g, aboutText, game.screenWidth/2, 100, 14);
        game.boldFont.drawString(g, "Back(*)", 10, game.screenHeight - 18, 20);
        
        break;
      // The chosen runner is drawn first. The other three front images are drawn after it, so they
      // are painted over it wherever they overlap.
      case 20: // playerSelection screen
        g.drawImage(menuBackground, 0, 0, 20);
         game.boldFont.drawString(g, "choose your player", game.screenWidth/2, 80, 17);
        // the chosen player is shown from behind, the others from the front
          switch(playerChoice){
        // All four images share the point (centre, centre + 50). Anchors 40 (BOTTOM|RIGHT), 36
        // (BOTTOM|LEFT), 24 (TOP|RIGHT) and 20 (TOP|LEFT) place them in the four quadrants around
        // it, matching the grid order of playerChoice.
        case 0: g.drawImage(player1BackImage, game.screenWidth/2, game.screenHeight/2+50, 40); break;
        case 1: g.drawImage(player2BackImage, game.screenWidth/2, game.screenHeight/2+50, 36); break;
        case 2: g.drawImage(player3BackImage, game.screenWidth/2, game.screenHeight/2+50, 24); break;
        case 3: g.drawImage(player4BackImage, game.screenWidth/2, game.screenHeight/2+50, 20); break;
       }
          
      if (playerChoice != 3)
      g.drawImage(player4Image, game.screenWidth/2, game.screenHeight/2+50, 20);
      if (playerChoice != 2)
      g.drawImage(player3Image, game.screenWidth/2, game.screenHeight/2+50, 24);
      if (playerChoice != 1)
      g.drawImage(player2Image, game.screenWidth/2, game.screenHeight/2+50, 36);
      if (playerChoice != 0)
      g.drawImage(player1Image, game.screenWidth/2, game.screenHeight/2+50, 40);
       
        break;
      // Game-over screen. The "Play again" prompt and its # key only take effect while
      // gameCanvas.restarted is set.
      case 21: // Gameover submit high score screen
        g.drawImage(menuBackground, game.screenWidth / 2, game.screenHeight / 2, 3);
     
        g.drawImage(gameOverImage, game.screenWidth / 2, game.screenHeight / 2, 3);
      
      game.boldFont.drawString(g, "Submit(*)", 10, game.screenHeight - 18, 20); 
      if(game.gameCanvas.restarted)
       game.boldFont.drawString(g, "Play again(#)", game.screenWidth - 10, game.screenHeight - 18, 24);
        break;
      // Fills a fixed 176x208 area with sky colour, then draws the level background top-centred
      // and the two clouds at fixed positions.
      case 25: // playing the game
        g.setColor(0x87EEFF);
        g.fillRect(0, 0, 176, 208);
        
        switch(this.levelIndex){
            case 0: g.drawImage(level1Background, game.screenWidth/2, 0, 17); break;
            case 1: g.drawImage(level2Background, game.screenWidth/2, 0, 17); break;
            case 2: stageCount++; g.drawImage(level3Background, game.screenWidth/2, 0, 17);      break;
            case 3: stageCount++; g.drawImage(level4Background, game.screenWidth/2, 0, 17); break;
        }
       
      g.drawImage(game.gameCanvas.cloudA, -72, 22, 20);
      g.drawImage(game.gameCanvas.cloudB, 99, 11, 20);

      break;

    }
  }
/**
 * Draws state 14 from scoreNames and scoreValues, using the same striping and 25-pixel row spacing
 * as the local table. The divider runs from y = 115 to 70 + 36 * 6 - 5 = 281.
 */
private void drawScoreboard(Graphics g) {
        g.drawImage(menuBackground, game.screenWidth/2, game.screenHeight/2, 3);
        g.drawImage(menuBackground, 0, 0, 20);
       game.boldFont.drawString(g, "Top Score", game.screenWidth/2, 70, 17);
        for (int j = 0; j < scoreValues.length; j++) {
        
          if(j==0)
        {
          g.setColor(0xFFFFFF);
        
        }else if(j%2==0)
        {
          g.setColor(0xB3EEFF);
        }else if(j%2==1){
          
          g.setColor(0xC8F3FF);
          
        }
          g.fillRect(60, 96+j*25-5, game.screenWidth-120, 30);
           Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL);
         g.setFont(f);
        
          game.boldFont.drawString(g, scoreNames[j], 125, 96+j*25, 17);
          game.boldFont.drawString(g, scoreValues[j], 230, 96+j*25, 17);
        }
        g.setColor(0xFFFFFF); 
        g.drawLine(194, 115, 194, 70+36*scoreNames.length-5);
        game.boldFont.drawString(g, "Back(*)", 10, game.screenHeight - 18, 20); 
    }

    /**
     * Draws submitText centred, with # labelled to submit and * to return to the menu.
     */
    private void drawSubmitText(Graphics g) {


        g.drawImage(menuBackground, game.screenWidth/2, game.screenHeight/2, 3);
        for(int i=0; i<submitText.length;i++)
        {
          game.boldFont.drawString(g, submitText[i], game.screenWidth/2, 70+i*20, 17);
        }
        game.boldFont.drawString(g, "SUBMIT(#)", game.screenWidth - 10, game.screenHeight - 18, 24);
          game.boldFont.drawString(g, "MENU(*)", 10, game.screenHeight - 18, 20);
    }
    /**
     * Arrow and fire cases match on the game action from getGameAction. The * and # keys and the
     * soft-key codes -6, 6, -7 and 7 are matched against the raw code in the default branch. Any
     * exception is swallowed, so a failing key action leaves the state as it was.
     */
    public final void keyPressed(int rawKey) {
      try {
        int key = getGameAction(rawKey);

        switch (key) {
          case Canvas.UP:
          case Canvas.KEY_NUM2:
          
          if (introState == 2) {
            // Up wraps around: from row 0 of the seven-item main menu it goes to row 6.
            if (menuIndex <= 0) 
              menuIndex += mainMenuItems.length - 1;
            else 
              menuIndex--;
          } else if (introState == 3) {
            if (menuIndex <= 0) 
              menuIndex += pauseMenuItems.length - 1;
            else 
              menuIndex--;
          }
          
          else if (introState == 20){
            
              // Up moves a bottom-row runner (2 or 3) to the one above it. The top row stays where
              // it is.
              if(playerChoice == 2){
                playerChoice = 0;
                
              }
              else if (playerChoice == 3){
                  playerChoice = 1;
              }
            
          }
          break;
          case Canvas.LEFT:
          case Canvas.KEY_NUM4:
           if (introState == 2) {
                if(musicStopped==0 && menuIndex==2){
                    // Volume is kept within 0 to 5 and scaled by 20 onto VolumeControl's 0 to 100
                    // range. For example, volume 3 sets level 60.
                    if(game.volume>0)
                        game.volume--;
                    game.introVolume.setLevel(game.volume*20);
                }
           }
           else if (introState == 20){
            
              // Left moves a right-column runner (1 or 3) to its left neighbour.
              if(playerChoice == 1){
                playerChoice = 0;
                
              }
              else if (playerChoice == 3){
                playerChoice = 2;
              }
            
          }
          
           break;
          case Canvas.RIGHT:
          case Canvas.KEY_NUM6:
       if (introState == 2) {
               // Volume can rise only to 5, which gives a level of 100 and a bar 25 pixels wide.
               if(musicStopped==0 && menuIndex==2){
                    if(game.volume<5)
                    game.volume++;
                    game.introVolume.setLevel(game.volume*20);
            
          }
         
          
          
       }else if (introState == 20){
            
              // Right moves a left-column runner (0 or 2) to its right neighbour.
              if(playerChoice == 0){

                playerChoice = 1;
              }
              else if (playerChoice == 2){
                playerChoice = 3;
              }
            
          }
           break;
          case Canvas.DOWN:
          case Canvas.KEY_NUM8:
          
          if (introState == 2) { 
            // Down wraps around: from the last row it goes back to 0.
            menuIndex = menuIndex >= mainMenuItems.length -1 ?0: menuIndex + 1;
          } else if (introState == 3) {  
            menuIndex = menuIndex >= pauseMenuItems.length - 1 ? 0 : menuIndex + 1;
          }if (introState == 20){
            
              // Down moves a top-row runner (0 or 1) to the one below it.
              if(playerChoice == 0){
                playerChoice = 2;
              }
              else if (playerChoice == 1){
                playerChoice = 3;
              }
            
          }
          break;
          case Canvas.FIRE:
          case Canvas.KEY_NUM5:
          activate();
          break;
          default:// soft keys and the * / # keys
          // * and the left soft key confirm.
          if (rawKey == Canvas.KEY_STAR || rawKey == -6 || rawKey == 6) {
            
            // Sound on: starts the intro music and shows the intro image.
            if(introState==110){// sound on
                         musicStopped= 0;
                         introState=1;
                         try{
                         game.introPlayer.start();
                         }catch(Exception e){
                            
                         }
            
          }else if (introState == 21){
                 // Records the score through the form, then builds the pending entry as name,
                 // country and score, each followed by "::", before adding it. The screen then
                 // moves to submission.
                 game.scoreForm.insertScore();
                
                 game.highScores.pendingEntry = game.scoreForm.playerName + "::" + game.scoreForm.country + "::" + game.gameCanvas.score + "::";
                
                 game.highScores.addEntry();
                introState = 44;
              } else if (introState == 23){
                 game.scoreForm.insertScore();
                
                 game.highScores.pendingEntry = game.scoreForm.playerName + "::" + game.scoreForm.country + "::" + game.gameCanvas.score + "::";
                
                 game.highScores.addEntry();
                introState = 44;
              }
              else if (introState == 44 || introState == 15 || introState == 11 || introState == 14) {
                introState = 2;
            } 
              else if (introState != 111 && introState != 1) {
                activate();
            }
            
          }
          else if(rawKey == Canvas.KEY_POUND || rawKey == -7 || rawKey == 7) {
              
              // Sound off: shows the intro without starting the player, then returns before
              // reaching the shared repaint below.
              if(introState==110){// sound off
                         musicStopped= 1;
                         introState=1;    
                         repaint();
                         return;
              }else if(introState==21){
                  // Play again jumps straight to state 25 and stops the intro music if it is on.
                  // It returns without repainting, and nothing happens unless restarted is set.
                  if(game.gameCanvas.restarted){
                      introState = 25;
                      game.gameCanvas.restarted=false;
                      if(musicStopped==0)
                         try{
                         game.introPlayer.stop();
                         }catch(Exception e){
                            
                         } 
                      
                  }
                 
                  return;
              }
              
              else if(introState==44) {
                  // Adds the OK and Cancel commands back to the score form, then shows it.
                  game.scoreForm.addCommand(game.scoreForm.okCommand); // a sent score took them off the form
                  game.scoreForm.addCommand(game.scoreForm.cancelCommand);
                  game.display.setCurrent(game.scoreForm);
                  return;
              }
              else if(introState==23)
                  introState = 2;
              else
                  return ;  
          }
         
          repaint();
          return;
        }
      } catch (Exception error) {
        
      }
    }
    
    /**
     * Moves on from the current state, using the selection chosen in the menus or on player
     * selection.
     */
    private void activate() {
     switch (introState) {
          case 1: 
          {
              introState  = 111;
              break;
          }
          case 2: {
            // Row 4 hands off to the render task by setting its state to 4 and leaves introState
            // unchanged. Every other row goes to 10 + menuIndex.
            if (menuIndex == 4 ) {
             game.renderTask.state = 4;
            }  else {
              introState = 10 + menuIndex;
            }
           
            break;
          }
          case 13: {
            introState = 2;
            break;
          }
          case 20: {
              // A new game resets energy to 100, the score to 0, the level to 0 and the stage
              // counter. It copies the chosen runner and stops the intro music before init,
              // printing any player error.
              game.gameCanvas.energy =100;
              game.gameCanvas.score =0;
              this.levelIndex = 0;
              game.gameCanvas.restarted= false;
              game.gameCanvas.activeRunner=playerChoice;
              introState = 25;
              stageCount=0;
            try{
                game.introPlayer.stop();
            }catch(Exception e){
                e.printStackTrace();
            }
            game.gameCanvas.init();
                              
            break;
          }
          case 22:{
              System.out.println("level="+levelIndex);
              // Loads the stage for the level stored in levelIndex, then returns to the playing
              // state.
              game.gameCanvas.loadStage(levelIndex);
              introState = 25;             
              break;
          }
          case 111: {
            menuIndex = 0;
            introState = 2;
            break;
          }
          case 3: {
            // Pause-menu choice: row i leads to state 30 + i, which paint then redirects.
            introState = 30 + menuIndex;
            break;
          }
          
          case 25: { // the race starts
            // Starts the race, clears the resumed flag, sets the render task to state 1 and shows
            // the game canvas.
            game.gameCanvas.startRace(); 
            game.gameCanvas.resumed=false;
            game.renderTask.state = 1;
            game.display.setCurrent(game.gameCanvas);
            
            break;
          }
          
        }
    }

}
