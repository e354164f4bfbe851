/*
 * Runs every screen of the game on one full-screen canvas: the static `screen` byte decides what
 * `paint` draws and which handler `handleKey` calls, and `setScreen` switches screens while
 * clearing `background` and resetting `frameCounter`. The constructor calls `initGame`, which
 * loads music, the car sheet, the car frames and any saved driver ids, hands the canvas to a
 * `GameLoop`, and opens the splash; from there the screens run intro → main menu → title card →
 * city driving. In the city, FIRE on a special tile chooses `selectedRace` and a race `mode`, and
 * `onMenuAction` builds either a race track or the city again. `checkRaceEnd` sends a finished
 * race into screen 4, where `phase` picks a win, loss or fade sequence. Progress goes through
 * `SaveStorage` as a 28-byte header followed by unlocked driver ids, written by `saveProgress` and
 * read back by `startGame` and `initGame`.
 */
package valvafen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class RaceCanvas extends Canvas {

    /**
     * Starts at 130 and is replaced by the real canvas size on the first splash frame; `drawText`
     * centring and `fillScreen` rely on these two values.
     */
    static int screenWidth = 130;
    static int screenHeight = 130;
    /**
     * The player's car and HUD; `resetGame` sets it to null and `startGame` builds it again, so
     * race and city code may only run after `startGame`.
     */
    static CarView raceState;
    static TrackView trackView;
    static Track level;
    /**
     * `rivals` is painted and checked in race modes 1 and 2, while `traffic` is painted in
     * free-driving mode 0; each race or city load sets the one it does not use to null.
     */
    static CarDriver rivals;
    static RivalCar traffic;

    /**
     * Five base car frames, each stored as width×height pixel bytes followed by two trailing bytes
     * holding width and height; `loadFrames` fills them.
     */
    byte frames[][] = new byte[5][];

    InfoScreen tutorial;

    static Random random;
    /**
     * Per-screen tick count, reset to 0 by every `setScreen`; most paint methods count it to time
     * their exit, `paintCityMap` uses it to blink, and `paintRaceInfo` keeps a fixed text offset
     * in it.
     */
    static int frameCounter;
    /**
     * Selects what screen 4 (`paintTransition`) draws: 1 after the player finishes first, 2 after
     * the rival does or the race is abandoned, 3 a white fade, 4 a black fade, 5 a district card.
     */
    int phase;
    /**
     * 0 is free driving with traffic, 1 a lap race judged by `checkLap`, 2 a race judged by
     * `checkDragStrip`; phase 5 sets it to 3.
     */
    static int mode;

    /**
     * -1 means stopped and 1 means playing, so `startMusic` and `stopMusic` each act only from the
     * opposite state and repeated calls do nothing.
     */
    private byte musicStatus = -1;
    Player music;

    /**
     * Top-left corner where the single visible slice of `carSheet` is drawn; set by `layoutMenu`.
     */
    int menuX;
    int menuY;
    /**
     * Origins of the seven strips that the intro scatter and gather animations move around.
     */
    int positions[][] = new int[7][2];
    int whiteFade;
    int blackFade;
    /**
     * City track and level to return to after a race or the garage; saved and restored together
     * with the car's city coordinates.
     */
    int cityTrackIndex;
    int cityLevel;
    static byte screen;
    /**
     * Screen to open once `paintLoading` has shown its image.
     */
    byte nextScreen;
    /**
     * Race chosen by `pickTrackAt`; it indexes `Car.modelNames`, `Car.carSpecs` and
     * `CarDriver.names`, and `recordUnlock` adds it to the garage after a win.
     */
    byte selectedRace;
    /**
     * One cursor shared by the main menu (0–4), the garage, the gallery and the race invitation (0
     * or 1), so each screen sets or wraps it to its own range.
     */
    int selection;
    boolean mapShown;
    boolean bonusUnlock;
    boolean musicOn;
    boolean introShown;
    Image background;
    Image overlay;
    Image carSheet;
    Image trackImage;
    Image finishImage;
    Sprite sprite;
    boolean justUnlocked;
    /**
     * Unlocked driver ids; each one indexes `driverNames` and names the picture `m<id>.png`, and
     * they are stored after the 28-byte header of the save record.
     */
    int unlockedIds[];

    String driverNames[] = {
        "Hellen   ",
        "Susan   ",
        "Jane   ",
        "Pamella   "
    };

    String musicPaths[] = {
        "/tc/s/0.mid",
        "/tc/s/1.mid",
        "/tc/s/2.mid",
        "/tc/s/3.mid",
        "/tc/s/4.mid",
        "/tc/s/5.mid"
    };

    /**
     * The first frame reads the real screen size and draws the logo centred on white, and the
     * second loads the menu images. After the counter passes 30 the screen is cleared and the
     * intro gather (screen 12) starts.
     */
    private void paintSplash(Graphics g) {
        if (frameCounter == 0) {
            screenWidth = getWidth();
            screenHeight = getHeight();

            fillScreen(g, 16777215);
            Image image = loadImage("/tc/ziqx.png");
            // `+`/`-` bind tighter than `>>`, so this is (screen − image) / 2; for example (176 −
            // 100) >> 1 = 38 centres a 100-pixel image.
            g.drawImage(image, screenWidth - image.getWidth() >> 1, screenHeight - image.getHeight() >> 1, 0);
        } else if (frameCounter == 1)
            loadImages();
        frameCounter++;
        if (frameCounter > 30) {
            fillScreen(g, 0);
            frameCounter = 0;
            setScreen(12);
        }
    }

    /**
     * For the listed models this returns the stored frame array itself, so callers must not write
     * into the result. Other models get a copy in which each byte equal to an entry of
     * `Car.frameColors[index]` is replaced by the entry at the same position in
     * `Car.modelColors[model - 1]`; only the first match counts, and bytes not listed stay as they
     * are.
     */
    public final byte[] recolorFrame(int index, int model) {
        // these models use the frame's own colours
        if (model == 1 || model == 2 || model == 3 || model == 5 || model == 7)
            return frames[index];

        // `modelColors` starts at model 1, so model 4 reads row 3.
        model--;

        byte output[] = new byte[frames[index].length];
        for (int x = 0; x < frames[index].length; x++) {
            output[x] = frames[index][x];

            for (int y = 0; y < Car.frameColors[index].length; y++) {
                if (output[x] == Car.frameColors[index][y]) {
                    output[x] = Car.modelColors[model][y];
                    break;
                }
            }
        }

        return output;
    }

    /**
     * `index` is a car model. The switch maps it to one of the five base frames, and its `default`
     * shares the frame-0 branch, so any model not listed uses frame 0. The frame is recoloured for
     * that model and turned into an RGB image with the given alpha.
     */
    public final Image createFrameImage(int index, int alpha) {
        int frameIndex;
        switch (index) {
            default:
            case 1: // '\001'
            case 4: // '\004'
            case 6: // '\006'
            case 8: // '\b'
            case 10: // '\n'
            case 13: // '\r'
            case 20: // '\024'
                frameIndex = 0;
                break;

            case 2: // '\002'
            case 9: // '\t'
            case 17: // '\021'
                frameIndex = 1;
                break;

            case 3: // '\003'
            case 14: // '\016'
            case 18: // '\022'
            case 19: // '\023'
                frameIndex = 2;
                break;

            case 5: // '\005'
            case 11: // '\013'
            case 15: // '\017'
            case 16: // '\020'
                frameIndex = 3;
                break;

            case 7: // '\007'
            case 12: // '\f'
                frameIndex = 4;
                break;
        }
        int size[] = new int[2];
        int frameLength = frames[frameIndex].length - 2;
        // The trailing size bytes are signed in Java, so negative values get 256 added; a stored
        // -128 stands for a width of 128.
        size[0] = frames[frameIndex][frameLength];
        if (size[0] < 0)
            size[0] = 256 + frames[frameIndex][frameLength];
        size[1] = frames[frameIndex][frameLength + 1];
        if (size[1] < 0)
            size[1] = 256 + frames[frameIndex][frameLength + 1];

        byte output[] = recolorFrame(frameIndex, index);

        // each pixel byte is RRRGGGBB; the value -64 is transparent
        int rgb[] = new int[frameLength];
        for (int i = 0; i < rgb.length; i++) {
            byte red = (byte) (output[i] & 224);
            byte green = (byte) (output[i] & 28);
            byte blue = (byte) (output[i] & 3);
            // Each field is shifted to the top bits of its channel: red bits 7–5 move to 23–21,
            // green bits 4–2 to 15–13, blue bits 1–0 to 7–6, and alpha goes in the top byte. For
            // example, 0x1C gives green 28 << 11 = 0xE000.
            rgb[i] = output[i] != -64 ? (byte) alpha << 24 | red << 16 | green << 11 | blue << 6 : 0;
        }

        return Image.createRGBImage(rgb, size[0], size[1], true);
    }

    /**
     * The resource holds five records, each a two-byte unsigned width/height header followed by
     * width×height pixel bytes. Each record is stored with its header moved to the end, which is
     * the layout `createFrameImage` reads. On an IOException the message is printed and any frames
     * not yet read stay null.
     */
    public final void loadFrames(String filename) {
        try {
            InputStream is = getClass().getResourceAsStream(filename);
            byte header[] = new byte[2];
            int tileSize[] = new int[2];
            for (int index = 0; index < frames.length; index++) {
                is.read(header, 0, header.length);

                tileSize[0] = header[0];
                if (tileSize[0] < 0)
                    tileSize[0] = 256 + header[0];

                tileSize[1] = header[1];
                if (tileSize[1] < 0)
                    tileSize[1] = 256 + header[1];

                frames[index] = new byte[tileSize[0] * tileSize[1] + 2];
                is.read(frames[index], 0, frames[index].length - 2);

                frames[index][frames[index].length - 2] = header[0];
                frames[index][frames[index].length - 1] = header[1];
                System.gc();
            }
            is.close();

            return;
        }
        catch (IOException ex) {
            System.out.println("Erro carregando " + filename);
        }
    }

    /**
     * Builds the race track for `index` and sets up the black fade-in (phase 4). It places the
     * rival and the player near the start tile given by `trackInfo[index][1..2]`, turns both to
     * the start heading in `trackInfo[index][4]`, and clears the player's lap state so `checkLap`
     * counts from zero.
     */
    public final void loadRace(int index) {
        traffic = null;
        rivals = null;
        phase = 4;
        int p[] = new int[2];
        int c[] = new int[2];
        level = new Track(index);
        int cellX = 0;
        int cellY = 0;
        // Pixel origin of the start tile.
        int rx = Track.trackInfo[index][1] * TrackView.tileWidth;
        int ry = Track.trackInfo[index][2] * TrackView.tileHeight;
        // `centerX` is a tenth of the mean tile size, and `opX` is half the mean tile size plus
        // `centerX`. With 40×40 tiles these are 4 and 24, so cars sit either 4 or 24 pixels into
        // the tile.
        int centerX = (TrackView.tileWidth + TrackView.tileHeight >> 1) / 10;
        int opX = (TrackView.tileWidth + TrackView.tileHeight >> 1 >> 1) + centerX;
        // When `trackInfo[index][3]` is 1, the start heading decides which offsets the player
        // (entry) and the rival (cell) get, so the two cars do not overlap. In any other case the
        // rival stays at (0, 0) and the entry keeps the value the `Track` constructor set.
        if (Track.trackInfo[index][3] == 1 && (Track.trackInfo[index][4] != 10 && Track.trackInfo[index][4] != 4)) {
            p[0] = rx + opX;
            p[1] = rx + centerX;
            c[0] = ry + opX;
            c[1] = ry + opX;
            level.entryX = rx + opX;
            level.entryY = ry + centerX;
            cellX = rx + centerX;
            cellY = ry + centerX;
        } else
            if (Track.trackInfo[index][3] == 1 && Track.trackInfo[index][4] == 4) {
                p[0] = rx + centerX;
                p[1] = rx + centerX;
                c[0] = ry + centerX;
                c[1] = ry + opX;
                level.entryX = rx + opX;
                level.entryY = ry + centerX;
                cellX = rx + opX;
                cellY = ry + opX;
            } else
                if (Track.trackInfo[index][3] == 1 && Track.trackInfo[index][4] == 10) {
                    p[0] = rx + opX;
                    p[1] = rx + opX;
                    c[0] = ry + centerX;
                    c[1] = ry + opX;
                    level.entryX = rx + centerX;
                    level.entryY = ry + centerX;
                    cellX = rx + centerX;
                    cellY = ry + opX;
                }
        try {
            createRival(cellX, cellY, 1, index);
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage() + "   Erro no carregarAdversarioPrincipal");
        }
        rivals.car.setHeading(Track.trackInfo[index][4]);
        raceState.car.laps = 0;
        raceState.car.startCrossed = false;
        raceState.car.checkpointCrossed = false;
        // Placement comes before the speed and gear reset and before setting the heading.
        raceState.posicionar(level.entryX, level.entryY, false, raceState.car.modelIndex);
        raceState.resetSpeedAndGear();
        raceState.car.setHeading(Track.trackInfo[index][4]);
        trackView.canScrollX = true;
        trackView.canScrollY = true;
    }

    /**
     * Actions 1 and 2 load `selectedRace` as a race, and only 2 also turns `autoLevel` off. Action
     * 0 rebuilds the city at the saved `cityLevel` and `cityTrackIndex`, puts the car at its saved
     * city coordinates and saves. Action 3 reloads the current track's grid and goes back to mode
     * 0. Every action starts screen 4, whose phase-4 fade then opens the countdown in a race mode
     * or city driving otherwise, and the map is refreshed at the end.
     */
    public final void onMenuAction(int action) {
        switch (action) {
            case 0: // '\0'
                stopMusic();
                startMusic();
                phase = 4;
                traffic = null;
                rivals = null;
                raceState.car.throttle = 0;
                raceState.car.speedTier = 0;
                raceState.car.gauge = 0;
                raceState.car.intensity = 0;
                raceState.car.autoLevel = true;
                level = new Track(cityLevel, cityTrackIndex);
                placeTraffic();
                // The entry point becomes the spot where the car left the city, and `resetRace`
                // then places the car there.
                level.entryX = raceState.car.cityX;
                level.entryY = raceState.car.cityY;
                raceState.car.gauge = 0;
                raceState.car.speedTier = 0;
                resetRace();
                setScreen(4);
                break;

            case 1: // '\001'
                traffic = null;
                raceState.car.throttle = 0;
                raceState.car.speedTier = 0;
                raceState.car.gauge = 0;
                raceState.car.intensity = 0;
                loadRace(selectedRace);
                setScreen(4);
                break;

            case 2: // '\002'
                traffic = null;
                raceState.car.throttle = 0;
                raceState.car.speedTier = 0;
                raceState.car.gauge = 0;
                raceState.car.intensity = 0;
                raceState.car.autoLevel = false;
                loadRace(selectedRace);
                setScreen(4);
                break;

            case 3: // '\003'
                traffic = null;
                rivals = null;
                level.loadGrid(Track.trackPaths[level.level][level.trackIndex]);
                phase = 4;
                placeTraffic();
                setScreen(4);
                mode = 0;
                resetRace();
                break;
        }
        trackView.refreshMap();
    }

    /**
     * Chooses the drawing for the current screen; any screen value not listed here paints nothing
     * in this method.
     */
    protected final void paint(Graphics g) {
        switch (screen) {
            case 19: // '\023'
                paintTitleCard(g);
                break;

            case 1: // '\001'
                paintSplash(g);
                break;

            case 12: // '\f'
                paintIntroGather(g);
                break;

            case 20: // '\024'
                paintCityMap(g);
                break;

            case 13: // '\r'
                paintIntroScatter(g);
                break;

            case 14: // '\016'
                paintLoading(g);
                break;

            case 2: // '\002'
                paintMainMenu(g);
                break;

            case 6: // '\006'
                trackView.paintOverview(g);
                break;

            case 8: // '\b'
                paintGallery(g);
                break;

            case 3: // '\003'
                trackView.paintMap(g);
                // Screen 3 draws back to front: map, then the rival or the traffic car depending
                // on mode, then the player, sprites and HUD on top.
                switch (mode) {
                    default:
                        break;

                    case 1: // '\001'
                    case 2: // '\002'
                        rivals.paint(g);
                        break;

                    case 0: // '\0'
                        traffic.paint(g);
                        break;
                }
                raceState.paintCar(g);
                trackView.paintSprites(g);
                raceState.paintHud(g);
                break;

            case 18: // '\022'
                raceState.paintCar(g);
                paintCountdown(g);
                rivals.paint(g);
                break;

            case 4: // '\004'
                paintTransition(g);
                break;

            case 10: // '\n'
                paintCarSelect(g);
                break;

            case 11: // '\013'
                // Screens shorter than 125 pixels use a layout without the three description
                // lines.
                if (getHeight() < 125) {
                    paintRaceInfoSmall(g);
                } else {
                    paintRaceInfo(g);
                }
                break;
        }
    }

    /**
     * Blinks a 22×23 frame over the district on the map: black on every third frame and red
     * otherwise. The column is `trackIndex` and the row is `level`, 12 pixels down, so level 1 /
     * track 2 frames the cell at (44, 35).
     */
    public final void paintCityMap(Graphics g) {
        fillScreen(g, 0);
        if (background == null)
            background = loadImage("/tc/i/m/mp.png");
        g.drawImage(background, 0, 0, 0);
        if (frameCounter % 3 == 0)
            g.setColor(0);
        else
            g.setColor(16711680);
        g.drawRect(level.trackIndex * 22, level.level * 23 + 12, 22, 23);
        frameCounter++;
    }

    /**
     * Shows two title labels over the map picture while starting the music, then enters city
     * driving (screen 3) after 21 frames.
     */
    public final void paintTitleCard(Graphics g) {
        fillScreen(g, 0);
        if (background == null)
            background = loadImage("/tc/i/m/mp.png");
        startMusic();
        g.drawImage(background, 0, 0, 0);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        drawText(g, Strings.labels[31], 0, (screenHeight >> 1) - 20, 16777215, 16737843, 1);
        drawText(g, Strings.labels[32], 0, (screenHeight >> 1) + 10, 16777215, 16737843, 1);
        frameCounter++;
        if (frameCounter > 20)
            setScreen(3);
    }

    /**
     * Adds `selectedRace` to the garage only when it is not already there, and sets `justUnlocked`
     * so the win screen knows whether to show the new car. Winning race 20 for the first time also
     * raises `bonusUnlock`.
     */
    public final void recordUnlock() {
        boolean exists = true;
        for (int i = 0; i < raceState.garageCount; i++)
            if (raceState.garage[i] == selectedRace) {
                exists = false;
                justUnlocked = false;
            }

        if (exists) {
            raceState.garage[raceState.garageCount] = selectedRace;
            raceState.garageCount++;
            justUnlocked = true;
            if (selectedRace == 20)
                bonusUnlock = true;
        }
    }

    /**
     * The player is checked before the rival, so if both finish on the same tick the player wins.
     * A win sets phase 1 and records the car, a rival finish sets phase 2, and both reset the mode
     * to 0 before opening screen 4.
     */
    public final void checkRaceEnd() {
        switch (mode) {
            default:
                break;

            case 2: // '\002'
                raceState.car.checkDragStrip();
                if (raceState.car.checkDragStrip()) {
                    phase = 1;
                    mode = 0;
                    setScreen(4);
                    recordUnlock();
                } else {
                    rivals.car.checkDragStrip();
                    if (rivals.car.checkDragStrip()) {
                        phase = 2;
                        mode = 0;
                        setScreen(4);
                    }
                }
                break;

            case 1: // '\001'
                raceState.car.checkLap();
                // The race ends only once the lap count goes above `trackLength`; with a length of
                // 3, it ends when `laps` reaches 4.
                if (raceState.car.laps > level.trackLength) {
                    phase = 1;
                    mode = 0;
                    setScreen(4);
                    recordUnlock();
                } else {
                    rivals.car.checkLap();
                    if (rivals.car.laps > level.trackLength) {
                        phase = 2;
                        mode = 0;
                        setScreen(4);
                    }
                }
                break;
        }
    }

    /**
     * `introShown` lets the first frame after entering or changing selection do the setup, and the
     * gallery keys clear it. The selection goes back to 0 only when the counter is still 0,
     * meaning the screen was just entered; setting the counter to 1 keeps the chosen picture on
     * later setups.
     */
    private void paintGallery(Graphics g) {
        if (!introShown) {
            introShown = true;
            if (background == null)
                background = loadImage("/tc/i/m/fm.png");
            if (frameCounter == 0)
                selection = 0;
            frameCounter = 1;
        }
        g.drawImage(background, 0, 0, 0);
        if (unlockedIds == null) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            drawText(g, Strings.labels[26], 100, 50, 16711680, 16777215, 1);
            drawText(g, Strings.labels[27], 100, 70, 16711680, 16777215, 1);
        } else {
            Image image = loadImage("/tc/i/m/m" + unlockedIds[selection] + ".png");
            g.drawImage(image, 0, screenHeight - image.getHeight(), 0);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // The name is drawn right-aligned with align 2, so the x argument has no effect.
            drawText(g, driverNames[unlockedIds[selection]], 20, 20, 16776960, 16737843, 2);
        }
    }

    /**
     * The info screen is created only once and becomes the current display; `returnToMenu` clears
     * it so the next call creates a new one.
     */
    public final void showTutorial() {
        if (tutorial == null) {
            tutorial = new InfoScreen();
            Valvafen.instance.display.setCurrent(tutorial);
        }
    }

    /**
     * Every release is sent with the sentinel -100 as both action and key code. `handleRaceKey`
     * treats it as a release, and `handleOverviewKey` ignores it so the overview does not close on
     * release.
     */
    protected final void keyReleased(int keyCode) {
        handleKey(-100, -100);
    }

    private void initGame() {
        try {
            // If the player cannot be created, `music` stays null; `startMusic` and `stopMusic`
            // catch the exception this causes later.
            music = Manager.createPlayer(getClass().getResourceAsStream("/tc/s/ms.mid"), "audio/midi");
            music.setLoopCount(500);
        }
        catch (Exception ex) {}
        // The car sheet must load before the splash ends, because `setScreen(12)` calls
        // `layoutMenu`, which measures it.
        carSheet = loadImage("/tc/i/m/o.png");
        loadFrames("/tc/a/c/v.byte");
        SaveStorage prefs = new SaveStorage();
        byte data[] = prefs.readRecord();
        if (data != null) {
            // Bytes from 28 on are the unlocked driver ids; a record of exactly 28 bytes leaves
            // the list null, so the default below applies.
            int length = data.length - 28;
            if (length != 0) {
                unlockedIds = new int[length];
                for (int i = 28; i < data.length; i++)
                    unlockedIds[i - 28] = data[i];

            }
        }
        // with none saved, the four drivers are available
        if (unlockedIds == null) {
            unlockedIds = new int[4];
            for (int i = 0; i < 4; i++)
                unlockedIds[i] = i;
        }

        // The game loop starts before the splash screen is chosen.
        new GameLoop().start(this);
        setScreen(1);
    }

    public final void createRival(int x, int y, int heading, int race) {
        rivals = new CarDriver(x, y, heading, race, (byte) 1);
    }

    /**
     * Tries tile centres with a random column and row from 0 to 19 until one is road, starting
     * from (0, 0), so `level` must be set and have road among its first 20×20 tiles. For 32-pixel
     * tiles, column 5 gives x = 5·32 + 16 = 176.
     */
    public final void placeTraffic() {
        int tileW = TrackView.tileWidth;
        int tileH = TrackView.tileHeight;
        int x = 0;
        int y = 0;
        for (; !level.isRoad(x, y); y = randomInt(20, true) * tileH + tileH / 2)
            x = randomInt(20, true) * tileW + tileW / 2;

        traffic = new RivalCar(x, y);
    }

    /**
     * Progress is saved first because `saveProgress` reads `raceState` and `level`, which are set
     * to null next.
     */
    public final void resetGame() {
        saveProgress();
        raceState = null;
        rivals = null;
        traffic = null;
        trackView = null;
        level = null;
        setScreen(2);
    }

    /**
     * Layout: bytes 0–3 hold x and y as big-endian 16-bit values, 4 the track index, 5 the level,
     * 6–25 the garage, 26 the car model, 27 the garage count, and 28 onward the unlocked ids. The
     * garage fits only if it holds at most 20 entries.
     */
    private void saveProgress() {
        byte data[];
        if (unlockedIds == null)
            data = new byte[28];
        else
            data = new byte[unlockedIds.length + 28];
        int px = raceState.car.getPosX();
        int py = raceState.car.getPosY();
        // x = 325 is stored as 325 >> 8 = 1 and 325 & 255 = 69.
        data[0] = (byte) (px >> 8);
        data[1] = (byte) (px & 255);
        data[2] = (byte) (py >> 8);
        data[3] = (byte) (py & 255);
        data[4] = (byte) level.trackIndex;
        data[5] = (byte) level.level;
        for (int i = 0; i < raceState.garage.length; i++)
            data[i + 6] = raceState.garage[i];

        data[26] = (byte) raceState.car.modelIndex;
        data[27] = (byte) raceState.garageCount;
        for (int i = 28; i < data.length; i++)
            data[i] = (byte) unlockedIds[i - 28];

        SaveStorage prefs = new SaveStorage();
        prefs.writeRecord(data);
    }

    /**
     * Starts a new game at (325, 310) in city 0/0 with model 1, or continues from the save record.
     * A missing record turns a continue into a new start, so the garage is restored only when data
     * was read. It ends on the title card (screen 19).
     */
    public final void startGame(boolean isContinue) {
        byte carModel = 1;
        byte data[] = null;
        int posX = 325;
        int posY = 310;
        cityTrackIndex = 0;
        cityLevel = 0;
        if (isContinue) {
            SaveStorage prefs = new SaveStorage();
            data = prefs.readRecord();
            if (data != null) {
                int xHigh;
                if (data[0] < 0)
                    xHigh = 256 + data[0];
                else
                    xHigh = data[0];
                int xLow;
                if (data[1] < 0)
                    xLow = 256 + data[1];
                else
                    xLow = data[1];
                int yHigh;
                if (data[2] < 0)
                    yHigh = 256 + data[2];
                else
                    yHigh = data[2];
                int yLow;
                if (data[3] < 0)
                    yLow = 256 + data[3];
                else
                    yLow = data[3];
                // The bytes are read back as unsigned values, so 1 and 69 give 1 << 8 | 69 = 325.
                posX = xHigh << 8 | xLow;
                posY = yHigh << 8 | yLow;
                cityTrackIndex = data[4];
                cityLevel = data[5];
                carModel = data[26];
            } else {
                isContinue = false;
            }
        }
        // The track must exist before `placeTraffic`, which checks its road tiles.
        level = new Track(cityLevel, cityTrackIndex);
        trackView = new TrackView();
        placeTraffic();
        raceState = new CarView(posX, posY, carModel, false);
        if (isContinue) {
            raceState.garageCount = data[27];
            for (int i = 0; i < raceState.garageCount; i++)
                raceState.garage[i] = data[i + 6];

        }
        mode = 0;
        setScreen(19);
    }

    /**
     * Five entries wrap from 4 to 0 and back. Each move plays the scatter animation (screen 13),
     * which falls through to the gather (12) and then back to the menu. FIRE on entries 0, 1 and 3
     * goes through the loading screen with a target stored in `nextScreen`; entry 2 opens screen 7
     * directly.
     */
    private void handleMainMenuKey(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == DOWN) {
            selection++;
            if (selection > 4)
                selection = 0;
            setScreen(13);
        } else if (action == UP) {
            selection--;
            if (selection < 0)
                selection = 4;
            setScreen(13);
        } else if (action == FIRE) {
            if (selection == 0) {
                nextScreen = 17;
                setScreen(14);
            } else if (selection == 1) {
                nextScreen = 15;
                setScreen(14);
            } else if (selection == 2)
                setScreen(7);
            else if (selection == 3) {
                nextScreen = 8;
                setScreen(14);
            } else if (selection == 4)
                Valvafen.exitApp();
        }
    }

    /**
     * Any real key press leaves the overview; `mapPainted` is cleared so the map is drawn again on
     * return.
     */
    private void handleOverviewKey(int keyCode) {
        if (keyCode != -100) {
            trackView.mapPainted = false;
            startMusic();
            setScreen(3);
        }
    }

    public final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Align 1 centres the text on `screenWidth`, align 2 puts it against the right edge, and any
     * other value uses `x`. A shadow of -1 means no shadow. The colour is restored afterwards but
     * the font is not. Example: on a 130-pixel screen, a 50-pixel centred text is drawn at x 40
     * and its shadow at 42, y + 1, because the centred shadow gets one extra pixel on top of the
     * usual one.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int fg, int shadow, int align) {
        int gColor = g.getColor();
        Font gFont = g.getFont();
        if (shadow != -1) {
            g.setColor(shadow);
            if (align == 1)
                x = (screenWidth - gFont.stringWidth(text)) / 2 + 1;
            else if (align == 2)
                x = screenWidth - gFont.stringWidth(text);
            g.drawString(text, x + 1, y + 1, 0);
        }
        g.setColor(fg);
        if (align == 1)
            x = (screenWidth - gFont.stringWidth(text)) / 2;
        else if (align == 2)
            x = screenWidth - gFont.stringWidth(text);
        g.drawString(text, x, y, 0);
        g.setColor(gColor);
    }

    /**
     * On an IOException this returns a blank 1×1 image instead of null, so callers can read its
     * size and draw it without checks.
     */
    static final Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        }
        catch (IOException ex) {
            img = Image.createImage(1, 1);
            System.out.println(ex);
        }
        return img;
    }

    /**
     * Starts the fades over from their initial values, puts the car at the track entry and saves
     * at once.
     */
    public final void resetRace() {
        whiteFade = 255;
        blackFade = 0;
        raceState.posicionar(level.entryX, level.entryY, false, raceState.car.modelIndex);
        saveProgress();
    }

    /**
     * The sprite sheet holds 12×18 car frames, and frame `id - 1` is shown, so garage ids start at
     * 1. The garage keys set `sprite` to null so it is rebuilt, and the background is centred.
     */
    public final void paintCarSelect(Graphics g) {
        if (sprite == null)
            try {
                Image image = loadImage("/tc/i/m/cg.png");
                sprite = new Sprite(image, 12, 18);
            }
            catch (Exception ex) {
                System.out.println("erro nas imagens " + raceState.garage[selection] + "  " + ex.getMessage());
            }
        if (background == null)
            background = loadImage("/tc/i/m/g.png");
        g.drawImage(background, screenWidth - background.getWidth() >> 1, screenHeight - background.getHeight() >> 1, 0);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        sprite.setPosition(29, 85);
        drawText(g, Strings.labels[0], 54, 93, 16776960, 16737843, -1);
        drawText(g, Car.carSpecs[raceState.garage[selection]][2] + Strings.labels[1], 50, 107, 16776960, 16737843, -1);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        drawText(g, Car.modelNames[raceState.garage[selection]], 40, 137, 3377373, -1, 1);
        sprite.setFrame(raceState.garage[selection] - 1);
        sprite.paint(g);
    }

    /**
     * Swaps in the chosen model at the stored city position and goes back to city driving.
     */
    public final void chooseCar(int index) {
        raceState.trocarCarro(raceState.car.cityX, raceState.car.cityY, index);
        setScreen(3);
        mode = 0;
    }

    public final void paintTransition(Graphics g) {
        switch (phase) {
            case 1: // '\001'
                frameCounter++;
                if (frameCounter == 1) {
                    // Driver id from the race number: races 1–5 give 0 and 6–10 give 1, so race 7
                    // gives (7 − 1) / 5 = 1 and race 21 gives 4.
                    int j = (selectedRace - 1) / 5;
                    boolean unlocked = false;
                    for (int i = 0; unlockedIds != null && i < unlockedIds.length; i++)
                        if (unlockedIds[i] == j)
                            unlocked = true;

                    // A new id is added by copying into an array one longer, so each driver
                    // appears only once.
                    if (unlockedIds != null && !unlocked) {
                        int v[] = new int[unlockedIds.length];
                        for (int i = 0; i < unlockedIds.length; i++)
                            v[i] = unlockedIds[i];

                        unlockedIds = null;
                        unlockedIds = new int[v.length + 1];
                        for (int i = 0; i < v.length; i++)
                            unlockedIds[i] = v[i];

                        unlockedIds[v.length] = j;
                    } else if (unlockedIds == null) {
                        unlockedIds = new int[1];
                        unlockedIds[0] = j;
                    }
                    // All of this drawing happens only on the first frame; later frames just count
                    // until 61, then open screen 5.
                    Image image = loadImage("/tc/i/m/m" + j + ".png");
                    g.drawImage(overlay, 0, 0, 0);
                    g.drawImage(image, 0, screenHeight - image.getHeight(), 0);
                    // `bonusUnlock` is cleared after its message is shown once.
                    if (justUnlocked) {
                        if (!bonusUnlock) {
                            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            drawText(g, Strings.labels[3], 10, 5, 16776960, 16737843, 1);
                        } else {
                            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            drawText(g, Strings.labels[38], 10, 5, 16776960, 16737843, 1);
                            drawText(g, Strings.labels[39], 10, 25, 16776960, 16737843, 1);
                            drawText(g, Strings.labels[40], 10, 35, 16776960, 16737843, 1);
                            bonusUnlock = false;
                        }
                        drawText(g, Car.modelNames[selectedRace], 65, 60, 16776960, 16737843, 0);
                        drawText(g, Strings.labels[0], 75, 80, 16776960, 16737843, -1);
                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        drawText(g, Car.carSpecs[selectedRace][2] + Strings.labels[1], 65, 100, 16776960, 16737843, -1);
                    } else {
                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        drawText(g, Strings.labels[33], 10, 2, 16776960, 0, 1);
                    }
                } else
                    if (frameCounter > 60) {
                        mode = 0;
                        setScreen(5);
                    }
                break;

            case 2: // '\002'
                frameCounter++;
                if (background == null)
                    background = loadImage("/tc/i/m/fp.png");
                g.drawImage(background, 0, 0, 0);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                drawText(g, Strings.labels[28], 10, (screenHeight >> 1) - 5, 0, -1, 1);
                if (frameCounter > 50) {
                    mode = 0;
                    setScreen(5);
                }
                break;

            case 3: // '\003'
                // Steps 255, 205, 155, 105, 55, 5; the fade ends once the level is 10 or less.
                g.setColor(whiteFade, whiteFade, whiteFade);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (whiteFade > 10)
                    whiteFade -= 50;
                else {
                    phase = 4;
                    setScreen(5);
                }
                break;

            case 4: // '\004'
                // Steps 0, 50, …, 250; the fade ends once the level reaches 245 or more, then
                // opens the countdown (18) in a race mode or city driving (3) in mode 0.
                g.setColor(blackFade, blackFade, blackFade);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (blackFade < 245)
                    blackFade += 50;
                else {
                    phase = 0;
                    if (mode != 0)
                        setScreen(18);
                    else
                        setScreen(3);
                }
                break;

            case 5: // '\005'
                fillScreen(g, 0);
                g.setColor(16777215);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                drawText(g, Track.zoneTypes[level.level][level.trackIndex], 0, 50, 16777215, -1, 1);
                drawText(g, Strings.labels[34], 0, 85, 16777215, -1, 1);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                drawText(g, Track.districtNames[level.level][level.trackIndex], 0, 125, 16777215, -1, 1);
                mode = 3;
                setScreen(5);
                break;
        }
    }

    /**
     * Puts this canvas back on the display, points the menu cursor at entry 1 and drops the info
     * screen.
     */
    public final void returnToMenu() {
        Valvafen.instance.display.setCurrent(Valvafen.canvas);
        selection = 1;
        setScreen(2);
        tutorial = null;
    }

    /**
     * `carSheet` holds five equal slices side by side, one per menu entry. The clip shows one
     * slice and the image is shifted left by selection × slice width; with a 500-pixel sheet and
     * selection 2 the shift is -200.
     */
    private void paintMainMenu(Graphics g) {
        startMusic();
        g.drawImage(trackImage, 0, 0, 0);
        int index = -(selection * carSheet.getWidth() / 5);
        g.setClip(menuX, menuY, carSheet.getWidth() / 5, carSheet.getHeight());
        g.drawImage(carSheet, menuX + index, menuY, 0);
    }

    private void paintRaceInfo(Graphics g) {
        fillScreen(g, 0);
        if (background == null) {
            // On the first frame the counter is set to 0, 3 or 6 and is not advanced here, so the
            // screen keeps one set of three description labels: 7–9, 10–12 or 13–15.
            frameCounter = randomInt(3, true) * 3;
            background = loadImage("/tc/i/m/ac.png");
        }
        int imageX = screenWidth - background.getWidth() >> 1;
        int imageY = screenHeight - background.getHeight() >> 1;
        g.drawImage(background, imageX, imageY, 0);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        switch (mode) {
            case 1: // '\001'
                drawText(g, Strings.labels[6], 20, 5, 16777215, -1, 1);
                break;

            case 2: // '\002'
                drawText(g, Strings.labels[5], 20, 5, 16777215, -1, 1);
                break;
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawText(g, "- " + CarDriver.names[selectedRace] + " -", 0, 25, 16777215, -1, 1);
        drawText(g, Strings.labels[7 + frameCounter], 20, 40, 16777215, -1, 1);
        drawText(g, Strings.labels[8 + frameCounter], 20, 55, 16777215, -1, 1);
        drawText(g, Strings.labels[9 + frameCounter], 20, 70, 16777215, -1, 1);
        drawText(g, Strings.labels[2] + Car.modelNames[selectedRace], 20, 85, 16777215, -1, 1);
        drawText(g, Strings.labels[0] + Car.carSpecs[selectedRace][2] + Strings.labels[1], 20, 100, 16777215, -1, 1);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // The chosen option is drawn in blue, label 16 on the left for 0 and label 17 on the right
        // for 1.
        if (selection == 1) {
            drawText(g, Strings.labels[16], 10, 115, 16777215, -1, 0);
            drawText(g, Strings.labels[17], 80, 115, 255, -1, 2);
        } else
            if (selection == 0) {
                drawText(g, Strings.labels[16], 10, 115, 255, -1, 0);
                drawText(g, Strings.labels[17], 80, 115, 16777215, -1, 2);
            }
        // If this race's car is already in the garage, an extra red label is drawn over the
        // description.
        for (int i = 0; i < raceState.garageCount; i++)
            if (raceState.garage[i] == selectedRace) {
                drawText(g, Strings.labels[18], 20, 60, 16711680, 0, 1);
                break;
            }

    }

    /**
     * Same layout as `paintRaceInfo` without the three description lines, with the lower lines
     * moved up.
     */
    private void paintRaceInfoSmall(Graphics g) {
        fillScreen(g, 0);
        if (background == null) {
            frameCounter = randomInt(3, true) * 3;
            background = loadImage("/tc/i/m/ac.png");
        }
        int imageX = screenWidth - background.getWidth() >> 1;
        int imageY = screenHeight - background.getHeight() >> 1;
        g.drawImage(background, imageX, imageY, 0);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        switch (mode) {
            case 1: // '\001'
                drawText(g, Strings.labels[6], 20, 5, 16777215, -1, 1);
                break;

            case 2: // '\002'
                drawText(g, Strings.labels[5], 20, 5, 16777215, -1, 1);
                break;
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawText(g, "- " + CarDriver.names[selectedRace] + " -", 0, 25, 16777215, -1, 1);
        drawText(g, Strings.labels[2] + Car.modelNames[selectedRace], 20, 50, 16777215, -1, 1);
        drawText(g, Strings.labels[0] + Car.carSpecs[selectedRace][2] + Strings.labels[1], 20, 70, 16777215, -1, 1);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        if (selection == 1) {
            drawText(g, Strings.labels[16], 10, 95, 16777215, -1, 0);
            drawText(g, Strings.labels[17], 80, 95, 255, -1, 2);
        } else
            if (selection == 0) {
                drawText(g, Strings.labels[16], 10, 95, 255, -1, 0);
                drawText(g, Strings.labels[17], 80, 95, 16777215, -1, 2);
            }
        for (int i = 0; i < raceState.garageCount; i++)
            if (raceState.garage[i] == selectedRace) {
                drawText(g, Strings.labels[18], 20, 60, 16711680, 0, 1);
                break;
            }

    }

    /**
     * Key 9 turns the music on or off on every screen before the screen's own handler runs.
     * Screens 3 and 20 share the race handler, so the car can still be driven while the map is
     * shown.
     */
    public final void handleKey(int action, int keyCode) {
        if (keyCode == KEY_NUM9) {
            musicOn = !musicOn;
            if (musicOn)
                startMusic();
            else
                stopMusic();
        }

        switch (screen) {
            case 19: // '\023'
            default:
                break;

            case 10: // '\n'
                handleGarageKey(action, keyCode);
                break;

            case 3: // '\003'
            case 20: // '\024'
                handleRaceKey(action, keyCode);
                break;

            case 2: // '\002'
                handleMainMenuKey(keyCode);
                break;

            case 11: // '\013'
                handleInvitationKey(action, keyCode);
                break;

            case 6: // '\006'
                handleOverviewKey(keyCode);
                break;

            case 8: // '\b'
                handleGalleryKey(action);
                break;
        }
    }

    /**
     * Game actions are checked before raw key codes, so a key whose game action is one of the five
     * is handled only as that action. UP sets `throttle` 1, DOWN sets 2; a release (-100) stops
     * turning and clears only throttle 2. Key 0 switches between the map (20) and driving (3), #
     * opens the overview without music, and * abandons a race (phase 2) or opens screen 16 in the
     * city.
     */
    public final void handleRaceKey(int action, int keyCode) {
        if (action == UP)
            raceState.car.throttle = 1;
        else if (action == DOWN)
            raceState.car.throttle = 2;
        else if (action == LEFT)
            raceState.car.turnDirection = 1;
        else if (action == RIGHT)
            raceState.car.turnDirection = 2;
        else if (action == FIRE) {
            pickTrackAt();
        } else
            if (keyCode == KEY_NUM1) {
                raceState.shiftGear(1);
                raceState.car.enabled = true;
            } else if (keyCode == KEY_NUM3) {
                raceState.shiftGear(-1);
            } else if (keyCode == KEY_NUM0) {
                if (mapShown) {
                    mapShown = false;
                    setScreen(3);
                } else {
                    mapShown = true;
                    setScreen(20);
                }
            } else if (keyCode == KEY_POUND) {
                stopMusic();
                setScreen(6);
            } else if (keyCode == KEY_STAR) {
                if (mode != 0) {
                    phase = 2;
                    setScreen(4);
                } else {
                    selection = 0;
                    stopMusic();
                    setScreen(16);
                }
            } else
                if (keyCode == -100) {
                    raceState.car.turnDirection = 0;
                    if (raceState.car.throttle == 2)
                        raceState.car.throttle = 0;
                }
    }

    /**
     * Moves through the garage slots with wrap-around; clearing `sprite` makes `paintCarSelect`
     * load its sheet again. FIRE takes the car in the selected slot.
     */
    public final void handleGarageKey(int action, int keyCode) {
        switch (action) {
            case LEFT:
                sprite = null;
                selection--;
                if (selection < 0) {
                    selection = raceState.garageCount - 1;
                    return;
                }
                break;

            case FIRE:
                chooseCar(raceState.garage[selection]);
                break;

            case RIGHT:
                sprite = null;
                selection++;
                if (selection > raceState.garageCount - 1) {
                    selection = 0;
                    return;
                }
                break;
        }
    }

    /**
     * Moves through `unlockedIds` with wrap-around. Clearing `introShown` makes `paintGallery` run
     * its setup again. FIRE returns to the main menu with entry 1 selected.
     */
    public final void handleGalleryKey(int action) {
        switch (action) {
            case LEFT:
                selection--;
                introShown = false;
                if (selection < 0) {
                    selection = unlockedIds.length - 1;
                    return;
                }
                break;

            case RIGHT:
                selection++;
                introShown = false;
                if (selection > unlockedIds.length - 1) {
                    selection = 0;
                    return;
                }
                break;

            case FIRE:
                selection = 1;
                introShown = false;
                setScreen(2);
                break;
        }
    }

    /**
     * LEFT and RIGHT choose option 0 or 1; FIRE on 0 opens screen 5, and FIRE on 1 clears the mode
     * and goes back to city driving.
     */
    public final void handleInvitationKey(int action, int keyCode) {
        switch (action) {
            case LEFT:
                selection = 0;
                break;

            case FIRE:
                if (selection == 1) {
                    mode = 0;
                    setScreen(3);
                } else if (selection == 0)
                    setScreen(5);
                break;

            case RIGHT:
                selection = 1;
                break;
        }
    }

    /**
     * Checks the tile at a point 10 pixels right of and below the car. Tile type 21 starts a lap
     * race (mode 1), 22 a mode-2 race, and 23 opens the garage. For 21 and 22 the race comes from
     * level, track, column and row; if none matches, `selectedRace` keeps its last value. For
     * example, with 32-pixel tiles a car at (250, 150) probes (260, 160), which is column 8 and
     * row 5, and in level 0 / track 0 that is race 1.
     */
    public final void pickTrackAt() {
        selection = 0;
        int px = raceState.car.getPosX() + 10;
        int py = raceState.car.getPosY() + 10;
        int col = px / TrackView.tileWidth;
        int row = py / TrackView.tileHeight;
        switch (level.cellAt(px, py)) {
            case 21: // '\025'
                if (level.level == 0 && level.trackIndex == 0 && col == 8 && row == 5)
                    selectedRace = 1;
                else if (level.level == 0 && level.trackIndex == 1 && col == 10 && row == 6)
                    selectedRace = 2;
                else if (level.level == 0 && level.trackIndex == 3 && col == 16 && row == 13)
                    selectedRace = 3;
                else if (level.level == 0 && level.trackIndex == 4 && col == 8 && row == 5)
                    selectedRace = 4;
                else if (level.level == 1 && level.trackIndex == 4 && col == 15 && row == 11)
                    selectedRace = 8;
                else if (level.level == 2 && level.trackIndex == 0 && col == 13 && row == 13)
                    selectedRace = 10;
                else if (level.level == 2 && level.trackIndex == 2 && col == 8 && row == 15)
                    selectedRace = 12;
                else if (level.level == 3 && level.trackIndex == 1 && col == 3 && row == 11)
                    selectedRace = 13;
                else if (level.level == 3 && level.trackIndex == 1 && col == 15 && row == 16)
                    selectedRace = 14;
                else if (level.level == 3 && level.trackIndex == 2 && col == 8 && row == 14)
                    selectedRace = 15;
                else if (level.level == 4 && level.trackIndex == 3 && col == 15 && row == 11)
                    selectedRace = 17;
                else if (level.level == 5 && level.trackIndex == 5 && col == 17 && row == 14)
                    selectedRace = 20;
                else if (level.level == 5 && level.trackIndex == 5 && col == 11 && row == 16)
                    selectedRace = 21;
                setScreen(11);
                mode = 1;
                // The city position is saved so `onMenuAction(0)` can bring the car back here
                // after the race.
                raceState.car.cityX = raceState.car.getPosX();
                raceState.car.cityY = raceState.car.getPosY();
                cityLevel = level.level;
                cityTrackIndex = level.trackIndex;
                break;

            case 22: // '\026'
                if (level.level == 0 && level.trackIndex == 4 && col == 11 && row == 14)
                    selectedRace = 5;
                else if (level.level == 1 && level.trackIndex == 1 && col == 2 && row == 8)
                    selectedRace = 6;
                else if (level.level == 1 && level.trackIndex == 2 && col == 16 && row == 11)
                    selectedRace = 7;
                else if (level.level == 1 && level.trackIndex == 4 && col == 10 && row == 4)
                    selectedRace = 9;
                else if (level.level == 2 && level.trackIndex == 1 && col == 13 && row == 11)
                    selectedRace = 11;
                else if (level.level == 3 && level.trackIndex == 4 && col == 11 && row == 11)
                    selectedRace = 16;
                else if (level.level == 4 && level.trackIndex == 3 && col == 2 && row == 8)
                    selectedRace = 18;
                else if (level.level == 4 && level.trackIndex == 4 && col == 3 && row == 11)
                    selectedRace = 19;
                setScreen(11);
                mode = 2;
                raceState.car.cityX = raceState.car.getPosX();
                raceState.car.cityY = raceState.car.getPosY();
                cityLevel = level.level;
                cityTrackIndex = level.trackIndex;
                break;

            case 23: // '\027'
                // Points the garage cursor at the slot holding the current model; if several slots
                // match, the last one wins, and if none does the cursor stays at 0.
                for (int i = 0; i < raceState.garage.length; i++)
                    if (raceState.car.modelIndex == raceState.garage[i])
                        selection = i;

                raceState.car.cityX = raceState.car.getPosX();
                raceState.car.cityY = raceState.car.getPosY();
                cityLevel = level.level;
                cityTrackIndex = level.trackIndex;
                setScreen(10);
                break;

            default:
                break;
        }
    }

    protected final void keyPressed(int keyCode) {
        handleKey(getGameAction(keyCode), keyCode);
    }

    /**
     * Each switch drops `background` so the next screen loads its own picture, and resets the
     * frame counter. Entering screen 12 lays out the menu again, which also puts the intro strips
     * back at their start offsets.
     */
    public final void setScreen(int s) {
        background = null;
        System.gc();
        frameCounter = 0;
        screen = (byte) s;
        if (screen == 12)
            layoutMenu();
    }

    /**
     * `nextInt() % range` lies in -(range − 1)..range − 1, and the non-negative form folds this to
     * 0..range − 1; for example, -17 % 20 = -17 becomes 17. `random` is set in the constructor.
     */
    public final static int randomInt(int range, boolean nonNegative) {
        int v = random.nextInt() % range;
        if (nonNegative)
            return Math.abs(v);
        return v;
    }

    private void loadImages() {
        trackImage = loadImage("/tc/i/m/t.png");
        overlay = loadImage("/tc/i/m/fm.png");
    }

    /**
     * The slice is centred across the screen at three quarters of its height, in whole steps; a
     * height of 130 gives (130 >> 2) × 3 = 96. Every start offset is a multiple of 10, so the
     * gather's 10-pixel steps land exactly on the target.
     */
    private void layoutMenu() {
        int sliceWidth = carSheet.getWidth() / 5;
        menuX = screenWidth - sliceWidth >> 1;
        menuY = (screenHeight >> 2) * 3;
        positions[0][0] = menuX - 80;
        positions[0][1] = menuY - 80;
        positions[1][0] = menuX + 70;
        positions[1][1] = menuY - 70;
        positions[2][0] = menuX - 60;
        positions[2][1] = menuY - 60;
        positions[3][0] = menuX - 50;
        positions[3][1] = menuY - 0;
        positions[4][0] = menuX + 60;
        positions[4][1] = menuY + 60;
        positions[5][0] = menuX + 70;
        positions[5][1] = menuY + 70;
        positions[6][0] = menuX - 80;
        positions[6][1] = menuY + 80;
    }

    /**
     * Each strip moves 10 pixels toward `menuX`/`menuY` on both axes and is drawn as a 3-pixel
     * band: strip i is clipped to rows i·3..i·3+2 of the slice, so seven bands rebuild the top 21
     * rows. When the coordinate sums match seven times the target, the menu (screen 2) opens.
     */
    private void paintIntroGather(Graphics g) {
        g.drawImage(trackImage, 0, 0, 0);
        boolean isDone = false;
        int destTotal = 0;
        int xTotal = 0;
        for (int i = 0; i < positions.length; i++) {
            if (positions[i][1] < menuY)
                positions[i][1] += 10;
            else
                if (positions[i][1] > menuY)
                    positions[i][1] -= 10;
            destTotal += positions[i][1];
        }

        int index = -(selection * carSheet.getWidth() / 5);
        for (int i = 0; i < positions.length; i++) {
            if (positions[i][0] < menuX)
                positions[i][0] += 10;
            else
                if (positions[i][0] > menuX)
                    positions[i][0] -= 10;
            xTotal += positions[i][0];
            // The vertical positions were already moved above, so this draw uses the current
            // frame's positions.
            g.setClip(positions[i][0], positions[i][1] + i * 3, carSheet.getWidth() / 5, 3);
            g.drawImage(carSheet, positions[i][0] + index, positions[i][1], 0);
        }

        if (destTotal == menuY * positions.length && xTotal == menuX * positions.length)
            isDone = true;
        if (isDone)
            setScreen(2);
    }

    /**
     * Moves each strip by its own fixed step every frame for 11 frames, then restarts the gather
     * from the layout positions.
     */
    private void paintIntroScatter(Graphics g) {
        g.drawImage(trackImage, 0, 0, 0);
        positions[0][0] += 13;
        positions[0][1] += 10;
        positions[1][0] -= 12;
        positions[1][1] += 15;
        positions[2][0] += 10;
        positions[2][1] -= 10;
        positions[3][0] += 6;
        positions[3][1] += 9;
        positions[4][0] += 11;
        positions[4][1] -= 10;
        positions[5][0] -= 7;
        positions[5][1] -= 10;
        positions[6][0] += 10;
        positions[6][1] -= 8;

        int index = -(selection * carSheet.getWidth() / 5);
        for (int i = 0; i < positions.length; i++) {
            g.setClip(positions[i][0], positions[i][1] + i * 3, carSheet.getWidth() / 5, 3);
            g.drawImage(carSheet, positions[i][0] + index, positions[i][1], 0);
        }

        frameCounter++;
        if (frameCounter > 10)
            setScreen(12);
    }

    /**
     * The first frame draws the image and keeps it; the next frame opens `nextScreen`. Because
     * `finishImage` is not cleared in this class, later visits skip ahead on their first frame.
     */
    private void paintLoading(Graphics g) {
        stopMusic();
        if (finishImage == null) {
            g.drawImage(trackImage, 0, 0, 0);
            finishImage = loadImage("/tc/i/m/a.png");
            g.drawImage(finishImage, screenWidth - finishImage.getWidth() >> 1, screenHeight - finishImage.getHeight() >> 1, 0);
        } else {
            setScreen(nextScreen);
        }
    }

    private void paintCountdown(Graphics g) {
        // The counter is advanced after this check, so the camera update runs on the second frame
        // of the countdown.
        if (frameCounter == 1)
            trackView.updateCamera();
        trackView.paintMap(g);
        raceState.paintCar(g);
        frameCounter++;
        if (background == null)
            background = loadImage("/tc/i/m/cm.png");
        int backgroundX = screenWidth - background.getWidth() >> 1;
        int backgroundY = screenHeight - background.getHeight() >> 1;
        g.drawImage(background, backgroundX, backgroundY, 0);
        // Frames up to 20 show both lights dark, 21–40 the upper light red, and 41–50 red above
        // and green below; after 50 the music starts and driving begins.
        if (frameCounter <= 20) {
            g.setColor(0);
            g.fillArc(backgroundX + 2, backgroundY + 17, 11, 11, 0, 359);
            g.fillArc(backgroundX + 2, backgroundY + 31, 11, 11, 0, 359);
        } else if ((frameCounter > 20) & (frameCounter <= 40)) {
            g.setColor(16711680);
            g.fillArc(backgroundX + 2, backgroundY + 17, 11, 11, 0, 359);
            g.setColor(0);
            g.fillArc(backgroundX + 2, backgroundY + 31, 11, 11, 0, 359);
        } else if ((frameCounter > 40) & (frameCounter <= 50)) {
            g.setColor(16711680);
            g.fillArc(backgroundX + 2, backgroundY + 17, 11, 11, 0, 359);
            g.setColor(65280);
            g.fillArc(backgroundX + 2, backgroundY + 31, 11, 11, 0, 359);
        } else if (frameCounter > 50) {
            startMusic();
            setScreen(3);
        }
    }

    public final void stopMusic() {
        if (musicStatus == 1)
            try {
                musicStatus = -1;
                music.stop();
            }
            catch (Exception ex) {}
    }

    public final void startMusic() {
        if (musicStatus == -1 && musicOn)
            try {
                music.start();
                musicStatus = 1;
            }
            catch (Exception ex) {}
    }

    /**
     * Full-screen mode is set and `random` created before `initGame`, which loads everything and
     * shows the splash.
     */
    public RaceCanvas() {
        unlockedIds = null;
        justUnlocked = false;

        introShown = false;
        musicOn = true;
        bonusUnlock = false;
        mapShown = false;
        whiteFade = 255;
        blackFade = 0;
        positions = new int[7][2];
        selection = 1;

        setFullScreenMode(true);
        random = new Random();
        initGame();
    }
}
