/*
 * Main menu screen of the simulator. It builds the menu layout and stacks two hidden full-screen
 * containers on top of it: one holds a file chooser filtered to ".fsr" files, the other a replay
 * browser. When Google is the configured game service, it also drives sign-in through GameHelper.
 * Click handlers that take a View either start other activities, catching OutOfMemoryError, or
 * pass the view on to the replay fragment. A replay picked in either container starts GLESActivity
 * with the replay path as an extra. The Settings2 singleton is the shared state: gameCenterType
 * decides which game-service rows appear, and signInPending triggers sign-in in onCreate and a
 * relaunch check in onResume.
 */
package net.dorlevia.fsim;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.amazon.ags.api.AmazonGamesClient;

import net.dorlevia.fsim.Settings2.GameCenterType;
import net.dorlevia.fsim.simulation.ReplayInfo;
import net.dorlevia.fsim.simulation.ReplayManager;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.util.GameHelper;
import net.dorlevia.fsim.util.GameHelper.GameHelperListener;

/**
 * Implements the two fragment listener interfaces and GameHelperListener, so file picks, replay
 * picks and sign-in results all call back into this activity.
 */
public final class MenuActivity extends FragmentActivity implements FileChooserFragment.FileChooserListener,
        ReplayFragment.ReplaySelectedListener, GameHelperListener {

    final static String TAG = "MenuActivity";
    /**
     * Stays null unless gameCenterType was GOOGLE during onCreate; the lifecycle forwarders check
     * for null, while the click handlers only touch it inside their GOOGLE case.
     */
    private GameHelper gameHelper;
    private FileChooserFragment fileChooser;
    private ReplayFragment replayFragment;
    private View fileChooserContainer;
    private View replayContainer;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sensor-driven landscape is requested only above API level 8.
        if (android.os.Build.VERSION.SDK_INT > 8) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        System.gc();

        // If inflating the menu layout throws, memory stats and the stack trace are logged and
        // creation goes on to build the overlay containers.
        try {
            // base view contains menu buttons
            setContentView(R.layout.menu);
            // apply alternate hud layout if needed
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2
                    && DeviceMode.isAlternate()) {
                // The alternate HUD layout applies only above HONEYCOMB_MR2 and only when
                // DeviceMode reports alternate mode.
                Def.applyHudLayout((Object) this);
            }
            Log.v(TAG, "R.layout.menu");
        } catch (Exception e) {
            Def.logMemoryStats();
            e.printStackTrace();
        }

        /*
         * create file chooser in its own container
         */
        fileChooserContainer = new RelativeLayout(this);
        // Starts GONE with an opaque black background, so when shown it fully covers the menu
        // beneath it.
        fileChooserContainer.setVisibility(View.GONE);
        fileChooserContainer.setBackgroundColor(Color.BLACK);
        // The id has to be set before the transaction, because the fragment is added by container
        // id.
        fileChooserContainer.setId(15264);
        fileChooser = FileChooserFragment.newInstance(
                new String[]{".fsr"}, false, true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fileChooserContainer.getId(), fileChooser);
        transaction.commit();
        // addContentView layers this container over the menu layout at full size instead of
        // replacing it.
        addContentView(fileChooserContainer,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        /*
         * init game center
         */
        final GameCenterType gameCenterType = Settings2.getInstance().gameCenterType;
        Log.v(TAG, "GameCenter: " + gameCenterType.name());
        if (gameCenterType == GameCenterType.GOOGLE) {
            gameHelper = new GameHelper(this);
            gameHelper.setLogTag("GameHelper");
            gameHelper.setup((GameHelperListener) this);
            // The pending flag is cleared right after sign-in starts, so one request leads to one
            // user-initiated sign-in.
            if (Settings2.getInstance().signInPending) {
                gameHelper.beginUserInitiatedSignIn();
                Settings2.getInstance().signInPending = false;
            }
        } else {
            gameHelper = null;
        }

        /*
         * create replay browser
         */
        replayContainer = new RelativeLayout(this);
        replayContainer.setVisibility(View.GONE);
        // Uses a different id from the file chooser container so each transaction targets its own
        // view.
        replayContainer.setId(15265);
        replayContainer.setBackgroundColor(Color.BLACK);
        replayFragment = ReplayFragment.newInstance();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(replayContainer.getId(), replayFragment);
        trans.commit();
        // Added after the file chooser container, so the replay browser is drawn above it.
        addContentView(replayContainer, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    protected void onResume() {
        /*
         * set background and refresh leaderboards / achievements visibility
         */
        FsimApp.showBackground(this, R.drawable.mcc1);
        Log.v(TAG, "gameCenterEnabled=" + Settings2.getInstance().gameCenterType.name());
        // Three cases: NONE hides all three rows; a signed-in Google helper shows leaderboards and
        // achievements and hides GameCircle; an initialized Amazon client shows only GameCircle.
        // If none of these holds, the rows keep their current visibility.
        if (Settings2.getInstance().gameCenterType == GameCenterType.NONE) {
            findViewById(R.id.frLeaderboards).setVisibility(View.GONE);
            findViewById(R.id.frAchievements).setVisibility(View.GONE);
            findViewById(R.id.frGameCircle).setVisibility(View.GONE);
        } else if (gameHelper != null &&  gameHelper.isSignedIn()) {
            findViewById(R.id.frGameCircle).setVisibility(View.GONE);
            findViewById(R.id.frLeaderboards).setVisibility(View.VISIBLE);
            findViewById(R.id.frAchievements).setVisibility(View.VISIBLE);
        } else if (AmazonGamesClient.isInitialized()) {
            findViewById(R.id.frLeaderboards).setVisibility(View.GONE);
            findViewById(R.id.frAchievements).setVisibility(View.GONE);
            findViewById(R.id.frGameCircle).setVisibility(View.VISIBLE);
        }

        /*
         * perform delayed actions if needed
         */
        if (Settings2.getInstance().gameCenterType != GameCenterType.NONE
                && Settings2.getInstance().signInPending) {
            Intent intent = getIntent();
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
        }

        // Restores the menu root, which onReplaySelected set INVISIBLE before launching a replay.
        findViewById(R.id.RootView).setVisibility(View.VISIBLE);
        super.onResume();

        /*
         * we can now clear loading screen
         */
        FsimApp.clearBackground();
    }

    public void onLowMemory() {
        Log.v(TAG, "onLowMemory");
        super.onLowMemory();
    }

    public void onBackClickReplay(View view) {
        onBackPressed();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Back handling goes in order: the replay fragment may consume the press; otherwise a visible
     * replay container is closed; otherwise the activity finishes.
     */
    public void onBackPressed() {
        Log.d(TAG, "onBackClick");
        if (replayFragment.handleBackPressed()) {
            return;
        }
        if (replayContainer.getVisibility() == View.VISIBLE) {
            replayContainer.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * The flight state in SimSettings is reset before GLESActivity starts. If memory runs out, the
     * error is only logged and no activity starts.
     */
    public void onAutolandDemoClick(View view) {
        try {
            SimSettings.getInstance().resetFlight();
            startActivity(new Intent(this, GLESActivity.class));
        } catch (java.lang.OutOfMemoryError e) {
            Def.logMemoryStats();
        }
    }

    public void onHelpClick(View view) {
        try {
            startActivity(new Intent(this, HelpActivity.class));
        } catch (java.lang.OutOfMemoryError e) {
            Def.logMemoryStats();
        }
    }

    public void onSettingsClick(View view) {
        try {
            startActivity(new Intent(this, SettingsActivity.class));
        } catch (java.lang.OutOfMemoryError e) {
            Def.logMemoryStats();
        }
    }

    /**
     * Does nothing unless the Amazon client is initialized; it then passes an array holding a
     * single null element.
     */
    public void onGameCircleClick(View view) {
        if (AmazonGamesClient.isInitialized()) {
            AmazonGamesClient.getInstance().showGameCircle(new Object[]{null});
        }
    }

    public void onLeaderboardsClick(final View view) {
        Log.v(TAG, "show leaderboards");

        // Only the GOOGLE case acts; other types do nothing. Request code 5001 later reaches
        // GameHelper through onActivityResult.
        switch (Settings2.getInstance().gameCenterType) {
            case GOOGLE:
                // If not signed in, the handler starts sign-in instead of showing leaderboards; a
                // successful sign-in then shows the rows through onSignInSucceeded.
                if (gameHelper.isSignedIn()) {
                    startActivityForResult(gameHelper.getGamesClient().getAllLeaderboardsIntent(), 5001);
                } else {
                    // not signed in, so start a user-initiated sign-in
                    gameHelper.beginUserInitiatedSignIn();
                }
                break;
        }
    }

    public void onAchievementsClick(final View view) {
        Log.v(TAG, "show achievements");

        switch (Settings2.getInstance().gameCenterType) {
            case GOOGLE:
                // Follows the same sign-in-or-show pattern as onLeaderboardsClick, here for the
                // achievements intent.
                if (gameHelper.isSignedIn()) {
                    startActivityForResult(gameHelper.getGamesClient().getAchievementsIntent(), 5001);
                } else {
                    // not signed in, so start a user-initiated sign-in
                    gameHelper.beginUserInitiatedSignIn();
                }
                break;
        }
    }

    public void onLoadReplayClicked(View view) {
        Log.v(TAG, "onLoadReplay clicked");
        // Replay lists are refreshed before the container is shown, and the fragment's adapters
        // are then refreshed to match.
        ReplayManager.refreshReplayLists();
        replayContainer.setVisibility(View.VISIBLE);
        replayFragment.refreshAdapters();
    }

    public void onFileMenuClick(View view) {
        // These four handlers pass the clicked view straight to the replay fragment, which holds
        // the file menu logic.
        replayFragment.onFileMenuClick(view);
    }

    public void onFileMenuDelete(View view) {
        replayFragment.onFileMenuDelete(view);
    }

    public void onFileMenuShare(View view) {
        replayFragment.onFileMenuShare(view);
    }

    public void onReplayFileOpen(View view) {
        replayFragment.onReplayFileOpen(view);
    }

    public void onStatisticsClick(View view) {
        try {
            startActivity(new Intent(this, StatisticsActivity.class));
        } catch (java.lang.OutOfMemoryError e) {
            Def.logMemoryStats();
        }
    }

    public void onCreditsClick(View view) {
        try {
            startActivity(new Intent(this, CreditsActivity.class));
        } catch (java.lang.OutOfMemoryError e) {
            Def.logMemoryStats();
        }
    }

    public void onSSMSClick(View view) {
        try {
            startActivity(new Intent(this, SSMSActivity.class));
        } catch (java.lang.OutOfMemoryError e) {
            Def.logMemoryStats();
        }
    }

    /**
     * The hardware menu key opens settings and consumes the event; every other key goes to the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    // leaderboards and achievements
    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        // The super call runs first, and then the result goes to GameHelper when it exists.
        super.onActivityResult(requestCode, responseCode, intent);
        if (gameHelper != null) {
            gameHelper.onActivityResult(requestCode, responseCode);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // GameHelper follows the activity's start and stop only when Google games is active.
        if (gameHelper != null) {
            gameHelper.onStart((Activity) this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (gameHelper != null) {
            gameHelper.onStop();
        }
    }

    @Override
    public void onSignInFailed() {
        Log.v(TAG, "sign in failed");
        // On failure, the leaderboard and achievement rows are hidden only when the type is
        // GOOGLE.
        if (Settings2.getInstance().gameCenterType == GameCenterType.GOOGLE) {
            findViewById(R.id.frLeaderboards).setVisibility(View.GONE);
            findViewById(R.id.frAchievements).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSignInSucceeded() {
        Log.v(TAG, "sign in succeeded for user " + gameHelper.getGamesClient().getCurrentPlayerId());
        if (Settings2.getInstance().gameCenterType == GameCenterType.GOOGLE) {
            // The Google player id is saved as the user id in Settings2 before the rows are shown.
            Settings2.getInstance().setUserId(gameHelper.getGamesClient().getCurrentPlayerId());
            findViewById(R.id.frLeaderboards).setVisibility(View.VISIBLE);
            findViewById(R.id.frAchievements).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFileSelected(String path) {
        // Hides the chooser, then launches the replay by passing the selected path under the
        // replayFile key with startWithReplay set.
        fileChooserContainer.setVisibility(View.GONE);
        startActivity(new Intent(this, GLESActivity.class).
                putExtra("net.dorlevia.fsim.startWithReplay", true).
                putExtra("net.dorlevia.fsim.replayFile", path));
    }

    @Override
    public void onReplaySelected(ReplayInfo info) {
        Log.v(TAG, "onReplayItemSelected: " + info);
        startActivity(new Intent(this, GLESActivity.class).
                putExtra("net.dorlevia.fsim.startWithReplay", true).
                putExtra("net.dorlevia.fsim.replayFile", info.path));
        // The menu root stays invisible until onResume makes it visible again, and the replay
        // browser is closed so the menu shows on return.
        findViewById(R.id.RootView).setVisibility(View.INVISIBLE);
        replayContainer.setVisibility(View.GONE);
    }

}
