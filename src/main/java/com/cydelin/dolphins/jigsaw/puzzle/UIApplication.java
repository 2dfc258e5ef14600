package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.PuzzleGame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The app's shared state: screen measures, preferences, the two picture packs, the chosen puzzle
 * and the running game, sounds, fonts, backgrounds and the files that keep each puzzle's state.
 */
public class UIApplication extends Application {

    /**
     * Set once in onCreate from the display metrics and read statically by the screens.
     */
    public static int screenWidth, screenHeight;
    public static double screenInches;
    /** Puzzle grid cell sizes, fractions of a 676 px wide design. */
    public static int HOLDER_WIDTH, ITEM_WIDTH;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    /** In each pack the puzzles before this index are open from the start, the rest locked. */
    public static int FIRST_INDEX_OF_LOCKED_PUZZLE = 4;
    /** Puzzles in both packs together. */
    public static int totalNumOfPuzzles;
    /** The notification counter: which locked puzzle the next alarm unlocks, counted over both packs. */
    public static int brojacNotifikacija;
    public static ArrayList<Category> puzzleCategories;

    public static PuzzleGame selectedPuzzleGame;
    public static Bitmap puzzleGameImage;
    public static Bitmap bluredBitmap;
    public static int numOfMoves;
    public static long gameElispedTime;
    public static long startTime;
    public static long time;
    public static boolean puzzleUpdated = false;

    static final String[] PACKS = {"pack1", "pack2"};
    static final int[] TILED_BACKGROUNDS = {R.drawable.background_tile_blue, R.drawable.background_tile_green, R.drawable.background_tile_sand};

    public boolean soundOn = true;
    SoundPool soundPool;
    final SparseIntArray sounds = new SparseIntArray();
    Typeface customFont;

    @Override
    public void onCreate() {
        super.onCreate();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // The diagonal in inches from the physical dpi, e.g. 1080x1920 at 480 dpi gives
        // hypot(2.25, 4) ≈ 4.59.
        screenInches = Math.hypot(screenWidth / metrics.xdpi, screenHeight / metrics.ydpi);
        // With integer division, a 1080 px screen gives 1080*328/676 = 524 and 1080*326/676 = 520.
        HOLDER_WIDTH = screenWidth * 328 / 676;
        ITEM_WIDTH = screenWidth * 326 / 676;

        // Mode 0 is MODE_PRIVATE.
        prefs = getSharedPreferences("shared_prefs", 0);
        // One editor is shared by all writers; each must commit its own changes.
        editor = prefs.edit();

        puzzleCategories = new ArrayList<>();
        totalNumOfPuzzles = 0;
        for (String pack : PACKS) {
            Category category = new Category(this, pack, "categories/" + pack, "previews/" + pack);
            puzzleCategories.add(category);
            try {
                // A pack that cannot be listed is logged and left out of the total, yet its
                // Category is still added.
                totalNumOfPuzzles += getAssets().list(category.categoryLocationInAssetFolder).length;
            } catch (IOException e) {
                Log.e("PUZZLE_LOGic", "No pack " + pack);
            }
        }

        customFont = Typeface.createFromAsset(getAssets(), "fonts/puzzle_font.ttf");

        // At most two sounds play at once.
        soundPool = new SoundPool.Builder().setMaxStreams(2).build();
        // Keys are the ids callers pass to playSound; values are SoundPool sample ids.
        sounds.put(112, soundPool.load(this, R.raw.click, 1));
        sounds.put(113, soundPool.load(this, R.raw.open, 1));
        sounds.put(114, soundPool.load(this, R.raw.refused, 1));
        sounds.put(117, soundPool.load(this, R.raw.snap, 1));
        sounds.put(119, soundPool.load(this, R.raw.solved, 1));
        // 121 reuses the click sample rather than loading it twice.
        sounds.put(121, sounds.get(112));
        sounds.put(122, soundPool.load(this, R.raw.whoosh, 1));

        // Channels exist only from API 26. Once created, a channel's sound cannot change, so a new
        // sound needs a new channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            // From Android 8 the channel's sound is the one that plays: the same punch as AlarmReceiver's.
            NotificationChannel channel = new NotificationChannel("NOTIF", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.punch),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The daily alarm runs while locked puzzles remain; AlarmReceiver sets each next one.
        AlarmService alarmService = new AlarmService(this);
        // The counter defaults to 4; with 20 puzzles the alarm is started while the counter is at
        // most 20-4-1 = 15.
        if (prefs.getInt("Brojac", FIRST_INDEX_OF_LOCKED_PUZZLE) <= totalNumOfPuzzles - FIRST_INDEX_OF_LOCKED_PUZZLE - 1
                && !alarmService.isAlarmSet()) {
            alarmService.startAlarm();
        }
    }

    /**
     * For example, 16 dip at density 3 gives 48 px; fractions are truncated.
     */
    public static int convertDipToPixels(int dip, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public void setSoundImage(ImageView imageView) {
        imageView.setImageResource(soundOn ? R.drawable.sound_on : R.drawable.sound_off);
    }

    public void playSound(int id) {
        if (soundOn) {
            soundPool.play(sounds.get(id), 1, 1, 0, 0, 1);
        }
    }

    public void setCustomFontText(TextView textView, boolean bold) {
        textView.setTypeface(customFont, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Tiles the chosen background over the view; with change, steps to the next one first and
     * keeps it for every screen.
     */
    public void loadTiledBackground(RelativeLayout view, boolean change) {
        // The modulo keeps a saved index that is out of range within the array.
        int index = prefs.getInt("background", 0) % TILED_BACKGROUNDS.length;
        if (change) {
            // Cycles blue, green, sand, then back to blue.
            index = (index + 1) % TILED_BACKGROUNDS.length;
            editor.putInt("background", index);
            editor.commit();
        }
        BitmapDrawable tile = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), TILED_BACKGROUNDS[index]));
        tile.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        view.setBackground(tile);
    }

    /** The state file of a category. */
    public String path(String category) {
        // For example, "pack1" gives files/pack1.states.
        return new File(getFilesDir(), category + ".states").getPath();
    }

    /** The saved game of a puzzle image cut into dimension x dimension pieces. */
    public String path(String location, int dimension) {
        // For example, "categories/pack1/a.jpg" with 3 gives "categories_pack1_a.jpg_3.puzzle";
        // slashes are replaced so the name stays one file in the files folder.
        return new File(getFilesDir(), location.replace('/', '_') + "_" + dimension + ".puzzle").getPath();
    }

    public void savePuzzleGameState(Context context, String path, int index, PuzzleGameState state) {
        // Read, change one key, rewrite the whole file: the other puzzles' states are kept.
        Properties states = loadStates(path);
        states.setProperty(String.valueOf(index), state.name());
        try {
            FileOutputStream out = new FileOutputStream(path);
            states.store(out, null);
            out.close();
        } catch (IOException e) {
            // A failure is only logged.
            Log.e("PUZZLE_LOGic", "Cannot save " + path);
        }
    }

    /**
     * The states of a category's puzzles; a puzzle with none saved is open before
     * FIRST_INDEX_OF_LOCKED_PUZZLE and locked from there.
     */
    public PuzzleGameState[] readPuzzleGameStates(String path, int count) {
        Properties saved = loadStates(path);
        PuzzleGameState[] states = new PuzzleGameState[count];
        for (int i = 0; i < count; i++) {
            String state = saved.getProperty(String.valueOf(i));
            // valueOf throws for a name not in the enum, so renaming a constant breaks existing
            // state files.
            states[i] = state != null ? PuzzleGameState.valueOf(state)
                    : i < FIRST_INDEX_OF_LOCKED_PUZZLE ? PuzzleGameState.NONE : PuzzleGameState.LOCKED;
        }
        return states;
    }

    private Properties loadStates(String path) {
        Properties states = new Properties();
        // With no file, every puzzle gets its default state.
        if (new File(path).exists()) {
            try {
                FileInputStream in = new FileInputStream(path);
                states.load(in);
                in.close();
            } catch (IOException e) {
                Log.e("PUZZLE_LOGic", "Cannot read " + path);
            }
        }
        return states;
    }

    /** The notification counter and the puzzle total it was counted for, kept as "counter+total". */
    public int[] readFromFile() throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(counterFile()));
        // For example, "7+40" gives {7, 40}. A missing file, an empty file or a non-number part
        // throws.
        String[] parts = reader.readLine().trim().split("\\+");
        reader.close();
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    }

    /**
     * data must be in "counter+total" form for readFromFile; it overwrites the file.
     */
    public void writeToFile(String data) {
        try {
            FileWriter writer = new FileWriter(counterFile());
            writer.write(data);
            writer.close();
        } catch (IOException e) {
            Log.e("PUZZLE_LOGic", "Cannot write the notification counter");
        }
    }

    private File counterFile() {
        return new File(getFilesDir(), "notification_counter.txt");
    }
}
