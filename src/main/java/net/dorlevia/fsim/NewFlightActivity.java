/*
 * Lets the user set up a new flight (landing site, runway, approach type, weather and failures)
 * and then starts it. Every choice is read from and written straight back to the shared Settings2
 * singleton; there is no local copy. onCreate picks the map image size, and onStart calls
 * updateUi, which fills the widgets from Settings2 and attaches listeners. Each listener writes
 * its value back and then calls updateLimitWarnings, which rebuilds the warning panels. onResume
 * decodes the satellite bitmap for the current site into static fields of SatelliteImageView, and
 * onPause recycles it, so the bitmap only lives while the screen is in front.
 */
package net.dorlevia.fsim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.util.BackgroundImageView;
import net.dorlevia.fsim.util.SeekBarF;

/**
 * The four sections (main, approach, time/weather, failures) live in one layout and are switched
 * by showTab, so back navigation between sections happens inside this activity.
 */
public final class NewFlightActivity extends Activity {
    
    /**
     * Drawable ids for the satellite maps, used by loadSatelliteBitmap. They start at the small
     * versions, and onCreate may switch both to the 2x versions.
     */
    int kscMapRes = R.drawable.ksc_map_small, edwMapRes = R.drawable.edw_map_small; 
    
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sensor landscape is only requested above API level 8; older devices keep whatever
        // orientation the manifest gives.
        if (Build.VERSION.SDK_INT>8) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // A failure while inflating is logged with memory stats and not rethrown. The later
        // findViewById calls in onStart can then fail, which sends onStart into its retry path.
        try {
            setContentView(R.layout.new_flight);
            // In the alternate device mode on API 14 and up, the HUD layout is applied and the
            // compass rose gets 200 px of right padding.
            if (Build.VERSION.SDK_INT>13 && DeviceMode.isAlternate()) {
                Def.applyHudLayout(this);
                findViewById(R.id.ivCompassRose).setPadding(0, 0, 200, 0);
            }
            Log.v("NewFlightActivity", "R.layout.new_flight");
        } catch (Exception e) {
            Def.logMemoryStats();
            e.printStackTrace();
        }
        
        //use the larger maps on big screens
        try {
            Log.v("NewFlightActivity", "display width: "+Settings2.getInstance().viewport.width()/FsimApp.displayMetrics.xdpi + " inches");
            // Both tests must pass. For example, a 1200 px wide viewport at 160 xdpi is 7.5 inches
            // and gets the 2x maps, while the same width at 320 xdpi is 3.75 inches and keeps the
            // small maps.
            if (Settings2.getInstance().viewport.width()>1000 && Settings2.getInstance().viewport.width()/FsimApp.displayMetrics.xdpi>6) {
                kscMapRes = R.drawable.ksc_map_small_2x;
                edwMapRes = R.drawable.edw_map_small_2x;
            }
        } catch (Throwable e) {
            // Any error while reading the viewport or the display metrics falls back to the small
            // maps.
            kscMapRes = R.drawable.ksc_map_small;
            edwMapRes = R.drawable.edw_map_small;
        }
    }
    
    @Override public final void onStart() {
        super.onStart();
        // finish() only schedules the close, so the rest of onStart still runs.
        if (Settings2.getInstance().flagBt) finish();
        // On any Throwable the UI pass is tried once more after a garbage-collection request. If
        // the second try fails with OutOfMemoryError, a dialog that can't be cancelled appears and
        // its button closes the activity. Any other failure shows a toast and closes at once.
        try {
            updateUi(true);
            updateLimitWarnings();
        } catch (Throwable e){
            e.printStackTrace();
            System.gc();
            try {
                updateUi(true);
                updateLimitWarnings();
            } catch (Throwable e2){
                if (e2 instanceof OutOfMemoryError) new AlertDialog.Builder(this)
                    .setTitle(R.string.memchecktitle)
                    .setMessage(R.string.memcheckmsg)
                    .setCancelable(false)
                    .setNeutralButton(R.string.memcheckokbtn, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {finish();}
                    }).create().show();
                else {
                    Toast.makeText(this, R.string.nfnomem, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    /**
     * Builds the site text from Settings2. For example, KSC with KSC15 and a final approach gives
     * "<siteksc> 15, <approachfinal>". Edwards uses a comma before its runway. It also leaves
     * exactly one of the two site labels visible.
     */
    public final void setSummaryText(TextView tv) {
        final Settings2 s=Settings2.getInstance();
        String text = s.area==Def.Area.KSC?
                getString(R.string.siteksc) + " " + (s.kscRunway==Def.KscRunway.KSC15?"15":"33"):
                getString(R.string.siteedwards) + ", " + (s.edwRunway==Def.EdwRunway.EDW04R?"04R":"22L");
        if (s.area==Def.Area.KSC){
            ((TextView)findViewById(R.id.tvEDWlabel)).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.tvJFKlabel)).setVisibility(View.VISIBLE);
        } else {
            ((TextView)findViewById(R.id.tvJFKlabel)).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.tvEDWlabel)).setVisibility(View.VISIBLE);
        }
        text += ", " + getString(s.approach==Def.Approach.FINAL?R.string.approachfinal:R.string.approachfull);
        tv.setText(text);
    }
    
    /**
     * Reads the text already shown in tvTime and tvClouds, so callers must set those first, giving
     * something like "Day, Clear, 12.0 kts".
     */
    public final void setWeatherSummary(TextView tv) {
        final Settings2 s=Settings2.getInstance();
        final TextView tvTime = (TextView)findViewById(R.id.tvTime);
        final TextView tvClouds = (TextView)findViewById(R.id.tvClouds);
        tv.setText(tvTime.getText().toString() + ", " + tvClouds.getText().toString() + ", " +
                String.format("%.1f", s.getMaxWindKts()) + " kts");
    }
    
    /**
     * With registerCallbacks false (randomize) only widget values are refreshed. Where listeners
     * are already attached (randomize, or a later onStart), any check() below that changes the
     * selection fires them, so they write back, recompute warnings and may reload a map.
     */
    private void updateUi(boolean registerCallbacks) {
        Log.v("NewFlightActivity", "updateUI, init: "+Boolean.toString(registerCallbacks));
        final Settings2 s = Settings2.getInstance();

        final TextView tvApproach = (TextView)findViewById(R.id.tvApproach);
        final TextView tvWeather = (TextView)findViewById(R.id.tvTimeWeather);
        final TextView tvApproachHint = (TextView)findViewById(R.id.tvApproachHint);
        setSummaryText(tvApproach);
        
        final TextView tvAppApproach = (TextView)findViewById(R.id.tvAppApproach);
        final TextView tvAppSite = (TextView)findViewById(R.id.tvAppSite);
        final TextView tvAppRunway = (TextView)findViewById(R.id.tvAppRunway);
        tvAppApproach.setText(s.approach==Def.Approach.FINAL?R.string.approachfinal:R.string.approachfull);
        tvAppSite.setText(s.area==Def.Area.KSC?"Kennedy Space Center":"Edwards Air Force Base");
        ((TextView)findViewById(s.area==Def.Area.KSC?R.id.tvJFKlabel:R.id.tvEDWlabel)).setVisibility(View.VISIBLE);
        tvAppRunway.setText(s.area==Def.Area.KSC?
                (s.kscRunway==Def.KscRunway.KSC15?"15":"33"):
                (s.edwRunway==Def.EdwRunway.EDW04R?"04R":"22L"));		

        //Approach
        final RadioGroup rgApproach = (RadioGroup)this.findViewById(R.id.rgApproach);
        final RadioGroup rgSite = (RadioGroup)this.findViewById(R.id.rgSite);
        final RadioGroup rgRunway = (RadioGroup)this.findViewById(R.id.rgRunway);

        // On the first pass the selection is set before the listener is attached, so the initial
        // sync doesn't write back to Settings2.
        rgApproach.check(s.approach==Def.Approach.FINAL?R.id.approachFinal:R.id.approachFull);

        if (registerCallbacks) rgApproach.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than approachFinal counts as FULL.
                s.approach = (R.id.approachFinal == checkedId? Def.Approach.FINAL : Def.Approach.FULL);
                tvAppApproach.setText(s.approach==Def.Approach.FINAL?R.string.approachfinal:R.string.approachfull);
                setSummaryText(tvApproach);
                // The full-approach hint is only set here, when the user changes the approach, not
                // in the initial pass.
                if (s.approach==Def.Approach.FINAL) tvApproachHint.setText(""); else tvApproachHint.setText(R.string.full_approach_hac_hint);
                updateLimitWarnings();
            }
        });

        final RadioButton rbRunwayA = (RadioButton)findViewById(R.id.rbRunwayA);
        final RadioButton rbRunwayB = (RadioButton)findViewById(R.id.rbRunwayB);

        rgSite.check(s.area==Def.Area.KSC?R.id.rbSiteA:R.id.rbSiteB);

        if (registerCallbacks) rgSite.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Button A reads 33 at KSC or 22L at Edwards, and button B reads 15 or 04R. s.area
                // is set before rgRunway.check, so if the check fires the runway listener, it
                // writes to the new site's runway field.
                if (checkedId==R.id.rbSiteA) {
                    rbRunwayA.setText("33");
                    rbRunwayB.setText("15");
                    s.area=Def.Area.KSC;
                    tvAppSite.setText("Kennedy Space Center");
                    rgRunway.check(s.kscRunway==Def.KscRunway.KSC33?R.id.rbRunwayA:R.id.rbRunwayB);
                    tvAppRunway.setText(s.kscRunway==Def.KscRunway.KSC33?"33":"15");
                    //recycle the unused image
                    if (SatelliteImageView.edwMap!=null) {
                        SatelliteImageView.edwMap.recycle();
                        SatelliteImageView.edwMap=null;
                    }
                    //load the new image
                    try {
                        SatelliteImageView.kscMap = loadSatelliteBitmap(kscMapRes);
                    } catch (OutOfMemoryError e){
                        Log.e("NewFlightActivity", "Out of memory error while loading KSC Image");
                    }
                }
                else {
                    rbRunwayA.setText("22L");
                    rbRunwayB.setText("04R");
                    s.area=Def.Area.EDW;
                    tvAppSite.setText("Edwards Air Force Base");
                    rgRunway.check(s.edwRunway==Def.EdwRunway.EDW22L?R.id.rbRunwayA:R.id.rbRunwayB);
                    tvAppRunway.setText(s.edwRunway==Def.EdwRunway.EDW22L?"22L":"04R");
                    //recycle the unused image
                    if (SatelliteImageView.kscMap!=null) {
                        SatelliteImageView.kscMap.recycle();
                        SatelliteImageView.kscMap=null;
                    }
                    //load the new image
                    try {
                        SatelliteImageView.edwMap = loadSatelliteBitmap(edwMapRes);
                    } catch (OutOfMemoryError e){
                        Log.e("NewFlightActivity", "Out of memory error while loading EDW Image");
                    }
                }

                setSummaryText(tvApproach);
                updateLimitWarnings();
                // Redraws the map for the new site or runway.
                final SatelliteImageView si = (SatelliteImageView)findViewById(R.id.satelliteImageview);
                si.invalidate();
            }
        });
        //Runway
        if (s.area==Def.Area.KSC) {
            rbRunwayA.setText("33");
            rbRunwayB.setText("15");
            rgRunway.check(s.kscRunway==Def.KscRunway.KSC33?R.id.rbRunwayA:R.id.rbRunwayB);
        } else {
            rbRunwayA.setText("22L");
            rbRunwayB.setText("04R");
            rgRunway.check(s.edwRunway==Def.EdwRunway.EDW22L?R.id.rbRunwayA:R.id.rbRunwayB);
        }

        if (registerCallbacks) rgRunway.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the current site's runway field changes; the other site keeps its stored
                // runway for when the user switches back.
                if (checkedId==R.id.rbRunwayA) {
                    if (s.area==Def.Area.KSC) {
                        s.kscRunway=Def.KscRunway.KSC33;
                        tvAppRunway.setText("33");
                    } else {
                        s.edwRunway=Def.EdwRunway.EDW22L;
                        tvAppRunway.setText("22L");
                    }
                } else {
                    if (s.area==Def.Area.KSC) {
                        s.kscRunway=Def.KscRunway.KSC15;
                        tvAppRunway.setText("15");
                    } else {
                        s.edwRunway=Def.EdwRunway.EDW04R;
                        tvAppRunway.setText("04R");
                    }
                }
                setSummaryText(tvApproach);
                updateLimitWarnings();
                final SatelliteImageView si = (SatelliteImageView)findViewById(R.id.satelliteImageview);
                si.invalidate();
            }
        });
        final TextView tvTime = (TextView)findViewById(R.id.tvTime);
        final TextView tvClouds = (TextView)findViewById(R.id.tvClouds);
        final TextView tvVisibility = (TextView)findViewById(R.id.tvVisibility);
        final TextView tvWindSpeed = (TextView)findViewById(R.id.tvWindSpeed);
        final TextView tvGust = (TextView)findViewById(R.id.tvGust);
        final TextView tvTurbulence = (TextView)findViewById(R.id.tvTurbulence);
        final TextView tvTempFarenheit = (TextView)findViewById(R.id.tvAirTemp);
        final TextView tvTempCelcius = (TextView)findViewById(R.id.tvAirTempC);
        final TextView tvPressureMilliBar = (TextView)findViewById(R.id.tvPressure);
        final TextView tvPressureHg = (TextView)findViewById(R.id.tvPressureHg);

        final RadioGroup rgTime = (RadioGroup)findViewById(R.id.rgTime);
        final RadioGroup rgClouds = (RadioGroup)findViewById(R.id.rgClouds);
        final SeekBarF sbVisibility = (SeekBarF)findViewById(R.id.sbVisibility);
        final SeekBarF sbWindSpeed = (SeekBarF)findViewById(R.id.sbWindSpeed);
        final SeekBarF sbGust = (SeekBarF)findViewById(R.id.sbGust);
        final SeekBarF sbTurbulence = (SeekBarF)findViewById(R.id.sbTurbulence);
        final SeekBarF sbTemp = (SeekBarF)findViewById(R.id.sbAirTemp);
        final SeekBarF sbPressure = (SeekBarF)findViewById(R.id.sbPressure);

        //Weather settings
        tvTime.setText(s.timeOfDay==Def.TimeOfDay.DAY?R.string.nftimeday:R.string.nftimenight);
        rgTime.check(s.timeOfDay==Def.TimeOfDay.DAY?R.id.rbDay:R.id.rbNight);
        tvClouds.setText(s.clouds==Def.Clouds.CLEAR?R.string.nfcloudsclear:R.string.nfcloudsovercast);
        rgClouds.check(s.clouds==Def.Clouds.CLEAR?R.id.rbClear:R.id.rbCloudy);

        // Each bar gets its range before its value is set: visibility 5 to 25 Nm, wind 0 to 30
        // kts, gust 0 to 15 kts, turbulence 0 to 1, temperature -20 to 110 °F, pressure 914.3 to
        // 1049.8 mb.
        sbVisibility.setRange(5, 25);
        sbVisibility.setValue(s.visibilityNm);
        tvVisibility.setText(String.format("%.1f Nm", s.visibilityNm));

        sbWindSpeed.setRange(0, 30);
        // The bar shows getMaxWindKts, while the listener stores wind through setWindSpeedKts and
        // then reads getMaxWindKts back for display.
        sbWindSpeed.setValue(s.getMaxWindKts());
        tvWindSpeed.setText(String.format("%.1f kts", s.getMaxWindKts()));		
        sbGust.setRange(0, 15);
        sbGust.setValue(s.gustKts);
        tvGust.setText(String.format("%.1f kts", s.gustKts));

        sbTurbulence.setRange(0, 1);
        sbTurbulence.setValue(s.turbulence);
        tvTurbulence.setText(getTurbulenceLabel());

        sbTemp.setRange(-20, 110);
        sbTemp.setValue(s.tempFarenheit);
        // For example, 77 °F gives (77-32)*5/9 = 25.0 °C.
        tvTempCelcius.setText(String.format("%.1f °C", (s.tempFarenheit-32)*5/9));
        tvTempFarenheit.setText(String.format("%.1f °F", s.tempFarenheit));

        sbPressure.setRange(914.3f, 1049.8f);
        sbPressure.setValue(s.pressureMilliBar);
        // For example, 1013.25 mb times 0.0295301 is about 29.9 inHg.
        tvPressureHg.setText(String.format("%.1f inHg", s.pressureMilliBar*0.0295301f));
        tvPressureMilliBar.setText(String.format("%.1f mb", s.pressureMilliBar));

        setWeatherSummary(tvWeather);

        if (registerCallbacks) rgTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.rbDay) {tvTime.setText(R.string.nftimeday); s.timeOfDay=Def.TimeOfDay.DAY;}
                else {tvTime.setText(R.string.nftimenight);s.timeOfDay=Def.TimeOfDay.NIGHT;}
                setWeatherSummary(tvWeather);
                updateLimitWarnings();
            }
        });

        if (registerCallbacks) rgClouds.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.rbClear) {tvClouds.setText(R.string.nfcloudsclear);s.clouds=Def.Clouds.CLEAR;}
                else {tvClouds.setText(R.string.nfcloudsovercast);s.clouds=Def.Clouds.OVERCAST;}
                setWeatherSummary(tvWeather);
                updateLimitWarnings();
            }
        });

        if (registerCallbacks) sbVisibility.setValueListener(new SeekBarF.ValueListener() {
            @Override public void onValue(float value) {
                s.visibilityNm=value;
                tvVisibility.setText(String.format("%.1f Nm", s.visibilityNm));
                updateLimitWarnings();
            }
        });

        if (registerCallbacks) sbWindSpeed.setValueListener(new SeekBarF.ValueListener() {
            @Override public void onValue(float value) {
                if (sbGust.isPressed()) {
                    //the gust listener updates the wind while its bar is dragged
                    return;
                }
                // After the value is stored, the label and summary are taken from getMaxWindKts.
                // While the user drags, the bar is also set back to that value, so the bar matches
                // what Settings2 holds.
                s.setWindSpeedKts(value);
                updateLimitWarnings();
                tvWindSpeed.setText(String.format("%.1f kts", s.getMaxWindKts()));
                setWeatherSummary(tvWeather);
                if (sbWindSpeed.isPressed()) sbWindSpeed.setValue(s.getMaxWindKts());
            }
        });

        // Stores the gust value. While its bar is being dragged, it also refreshes the wind bar,
        // the wind label and the summary from getMaxWindKts. If that setValue calls the wind
        // listener, that listener returns early because sbGust is pressed.
        if (registerCallbacks) sbGust.setValueListener(new SeekBarF.ValueListener() {
            @Override public void onValue(float value) {
                s.gustKts=value; updateLimitWarnings();
                tvGust.setText(String.format("%.1f kts", s.gustKts));
                if (sbGust.isPressed()) {
                    sbWindSpeed.setValue(s.getMaxWindKts());
                    tvWindSpeed.setText(String.format("%.1f kts", s.getMaxWindKts()));
                    setWeatherSummary(tvWeather);
                }
            }
        });

        if (registerCallbacks) sbTurbulence.setValueListener(new SeekBarF.ValueListener() {
            @Override public void onValue(float value) {
                s.turbulence=value;
                updateLimitWarnings();
                tvTurbulence.setText(getTurbulenceLabel());
            }
        });

        if (registerCallbacks) sbTemp.setValueListener(new SeekBarF.ValueListener() {
            @Override public void onValue(float value) {
                s.tempFarenheit=value;
                updateLimitWarnings();
                // Uses the same Fahrenheit-to-Celsius formula as the initial pass, so both labels
                // stay consistent.
                tvTempCelcius.setText(String.format("%.1f °C", (s.tempFarenheit-32)*5/9));
                tvTempFarenheit.setText(String.format("%.1f °F", s.tempFarenheit));
            }
        });

        if (registerCallbacks) sbPressure.setValueListener(new SeekBarF.ValueListener() {
            @Override public void onValue(float value) {
                s.pressureMilliBar=value;
                updateLimitWarnings();
                tvPressureHg.setText(String.format("%.1f inHg", s.pressureMilliBar*0.0295301f));
                tvPressureMilliBar.setText(String.format("%.1f mb", s.pressureMilliBar));
            }
        });
        // Failure controls are set up only on the registering pass, but refreshed on every pass so
        // they reflect the current settings.
        if (registerCallbacks) FailureControls.setup(this);
        FailureControls.refresh(this);
        // Every pass, including randomize, returns the user to the main section.
        showTab(R.id.tabnfMain);
    }

    /**
     * Hides every warning view, then shows again those that the current Settings2 and the selected
     * runway call for. It is called after each change and from onStart.
     */
    public final void updateLimitWarnings(){
        final Settings2 s=Settings2.getInstance();
        final AnimationFrames rw = SimSettings.getInstance().getSelectedRunway();

        // Wind direction is converted from radians to degrees (57.29578 per radian) and subtracted
        // from rw.headingDeg, which is treated here as the runway heading in degrees. The result is
        // folded into 0..180, for example a heading of 150 with wind at 350 degrees gives -200, then
        // 160 after wrapping to 0..360 and shifting, then 160 as the absolute value.
        float diff = rw.headingDeg-s.windDirectionRad*57.29578f;
        while (diff<0) diff+=360; diff=diff%360; if (diff>180) diff=diff-360;
        // diff is now the angle between runway heading and wind direction, from 0 to 180 degrees.
        diff = Math.abs(diff);

        // Tracks whether the wind check below set a wind warning, which colours the wind label.
        boolean limitExeeded=false;

        // Everything is hidden first so that warnings from earlier settings disappear.
        findViewById(R.id.llCrosswindLimit).setVisibility(View.GONE);
        findViewById(R.id.tvCrosswindLimit).setVisibility(View.GONE);
        findViewById(R.id.tvHeadwindLimit).setVisibility(View.GONE);
        findViewById(R.id.tvTailwindLimit).setVisibility(View.GONE);
        findViewById(R.id.llGustLimit).setVisibility(View.GONE);
        findViewById(R.id.llTurbulenceLimit).setVisibility(View.GONE);
        findViewById(R.id.llLateChute).setVisibility(View.GONE);
        findViewById(R.id.llApproach).setVisibility(View.GONE);
        findViewById(R.id.tvMinimumApproach).setVisibility(View.GONE);
        findViewById(R.id.tvMinimumStraightApproach).setVisibility(View.GONE);
        findViewById(R.id.tvStraightApproach).setVisibility(View.GONE);
        findViewById(R.id.llApproach).setVisibility(View.GONE);
        findViewById(R.id.llRTLS).setVisibility(View.GONE);
        findViewById(R.id.tvRTLS).setVisibility(View.GONE);
        findViewById(R.id.tvImpossibleReentry).setVisibility(View.GONE);
        // The limit depends on the angle band. Up to 45 degrees the limit is 10 kts with the
        // tailwind text, up to 135 it is 15 kts with the crosswind text, and above that it is 25
        // kts with the headwind text. For example, 20 kts at 160 degrees shows nothing, while 12
        // kts at 30 degrees shows the tailwind warning.
        if (diff<=45){
            if (s.getMaxWindKts() > 10) {
                findViewById(R.id.llCrosswindLimit).setVisibility(View.VISIBLE);
                findViewById(R.id.tvTailwindLimit).setVisibility(View.VISIBLE);
                limitExeeded=true;
            }
        } else {
            if (diff<=135){
                if (s.getMaxWindKts() > 15) {
                    findViewById(R.id.llCrosswindLimit).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvCrosswindLimit).setVisibility(View.VISIBLE);
                    limitExeeded=true;
                }
            } else {
                if (s.getMaxWindKts() > 25) {
                    findViewById(R.id.llCrosswindLimit).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvHeadwindLimit).setVisibility(View.VISIBLE);
                    limitExeeded=true;
                }
            }
        }

        //highlight wind
        ((TextView)findViewById(R.id.tvWindSpeed)).setTextColor(limitExeeded?Color.RED:Color.WHITE);

        //gust
        if (s.gustKts>10){
            ((TextView)findViewById(R.id.tvGust)).setTextColor(Color.RED);
            findViewById(R.id.llGustLimit).setVisibility(View.VISIBLE);
        } else
            ((TextView)findViewById(R.id.tvGust)).setTextColor(Color.WHITE);
        
        //turbulence
        if (s.turbulence>=0.5){
            ((TextView)findViewById(R.id.tvTurbulence)).setTextColor(Color.RED);
            findViewById(R.id.llTurbulenceLimit).setVisibility(View.VISIBLE);
        } else
            ((TextView)findViewById(R.id.tvTurbulence)).setTextColor(Color.WHITE);
        
        //RTLS warning
        if ((s.getHacEntryHeadingRad()*57.29578f+rw.headingDeg+540)%360 > 180 && s.approach == Def.Approach.FULL) {
            if (s.area == Def.Area.KSC ) {
                findViewById(R.id.llRTLS).setVisibility(View.VISIBLE);
                findViewById(R.id.tvRTLS).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.llRTLS).setVisibility(View.VISIBLE);
                findViewById(R.id.tvImpossibleReentry).setVisibility(View.VISIBLE);
            }
        } else findViewById(R.id.llRTLS).setVisibility(View.GONE);

        //approach order warnings
        if (s.getHacTurnAngleDeg()<180 && s.approach == Def.Approach.FULL){
            if (s.hacOrbit.rate==21266.0f) {
                findViewById(R.id.llApproach).setVisibility(View.VISIBLE);
                findViewById(R.id.tvMinimumStraightApproach).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.llApproach).setVisibility(View.VISIBLE);
                findViewById(R.id.tvStraightApproach).setVisibility(View.VISIBLE);
            }
        } else if (s.hacOrbit.rate==21266.0f && s.approach == Def.Approach.FULL){
            findViewById(R.id.llApproach).setVisibility(View.VISIBLE);
            findViewById(R.id.tvMinimumApproach).setVisibility(View.VISIBLE);
        }
        //late chute warning
        if (s.isRunwayInView()) {
            findViewById(R.id.llLateChute).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Reads the singleton directly. The thresholds are checked in rising order, so 0.3 is
     * "moderate" and 0.75 is already "extreme".
     */
    public static String getTurbulenceLabel() {
        Settings2 s=Settings2.getInstance();
        if (s.turbulence<0.05) return "none";
        if (s.turbulence<0.2) return "light";
        if (s.turbulence<0.5) return "moderate";
        if (s.turbulence<0.75) return "severe";
        return "extreme";
    }

    /**
     * Settings are saved on every back press. From the main section this closes the activity; from
     * any other section it returns to main.
     */
    public final void onBackClick(View v) {
        Settings2.getInstance().saveSettings();
        if ((findViewById(R.id.tabnfMain)).getVisibility()==View.VISIBLE) {
            finish();
        } else showTab(R.id.tabnfMain);
    }
    /**
     * Hides all four sections, then shows the one whose id is given.
     */
    private void showTab(int tabnfId) {
        findViewById(R.id.tabnfMain).setVisibility(View.GONE);
        findViewById(R.id.tabnfApproach).setVisibility(View.GONE);
        findViewById(R.id.tabnfTime).setVisibility(View.GONE);
        findViewById(R.id.tabnfFailures).setVisibility(View.GONE);
        findViewById(tabnfId).setVisibility(View.VISIBLE);
    }
    
    /**
     * Saves, marks the simulation active, clears the replay flag and marks the old flight data
     * invalid before opening the 3D activity. This activity stays on the stack, so coming back
     * runs onStart and onResume again.
     */
    public final void onStartFlightClick(View v) {
        Settings2.getInstance().saveSettings();
        SimSettings.getInstance().active = true;
        GLESActivity.replayStarted=false;
        SimSettings.getInstance().flightData.valid=false;
        startActivity(new Intent(NewFlightActivity.this, GLESActivity.class));
    }

    public final void onApproachClick(View v) {showTab(R.id.tabnfApproach);}
    public final void onWeatherClick(View v) {showTab(R.id.tabnfTime);}
    public final void onFailuresClick(View v) {showTab(R.id.tabnfFailures);}
    /**
     * Randomizes the settings, then refreshes the widgets without attaching new listeners.
     */
    public final void onRandomizeClick(View v) {
        Settings2.getInstance().randomizeScenario(false);
        updateUi(false);
    }
    
    /**
     * Frees both maps and stops the map animation whenever the screen leaves the foreground;
     * onResume decodes only the current site's map.
     */
    @Override protected final void onPause() {
        super.onPause();
        if (SatelliteImageView.kscMap!=null) {
            SatelliteImageView.kscMap.recycle();
            SatelliteImageView.kscMap=null;
            SatelliteMapView.animate = false;
        }
        if (SatelliteImageView.edwMap!=null) {
            SatelliteImageView.edwMap.recycle();
            SatelliteImageView.edwMap=null;
            SatelliteMapView.animate = false;
        }
        System.gc();
    }
    
    /**
     * The bitmap is decoded before super.onResume. On OutOfMemoryError the map stays unloaded and
     * the animation flag is not set to true.
     */
    @Override protected final void onResume() {
        System.gc();
        SimSettings.getInstance().active = true;
        SimSettings.getInstance().replayActive = false;
        if (Settings2.getInstance().area==Def.Area.KSC) {
            try {
                SatelliteImageView.kscMap = loadSatelliteBitmap(kscMapRes);                
                SatelliteMapView.animate = true;
            } catch (OutOfMemoryError e){
                Log.e("NewFlightActivity", "Out of memory error while loading KSC Image");
            }
        } else {
            try {
                SatelliteImageView.edwMap = loadSatelliteBitmap(edwMapRes);
                SatelliteMapView.animate = true;
            } catch (OutOfMemoryError e){
                Log.e("NewFlightActivity", "Out of memory error while loading EDW Image");
            }
        }
        super.onResume();
        FsimApp.showBackground(null, 0);
        FsimApp.clearBackground();
    }
    
    /**
     * Decodes the resource sampled to the map view's size. Before layout the view reports 0, so
     * the viewport size is used instead; for example, a 0x0 view on a 1280x800 viewport decodes
     * for 1280x800.
     */
    private Bitmap loadSatelliteBitmap(int resource){
        int availWidth = findViewById(R.id.satelliteImageview).getWidth();
        int availHeight = findViewById(R.id.satelliteImageview).getHeight();
        //fix availWidth/availHeight if not defined yet
        if (availWidth==0) availWidth = Settings2.getInstance().viewport.width();
        if (availHeight==0) availHeight = Settings2.getInstance().viewport.height();
        return BackgroundImageView.decodeSampledResource(FsimApp.getInstance().getResources(), resource, availWidth, availHeight);
    }
    
    /**
     * Back behaves like onBackClick, except that from the main section the platform handles the
     * close. Menu opens the settings screen and closes this one. Other keys go to the platform,
     * and the keys handled here return true.
     */
    @Override public final boolean onKeyDown(int keyCode, KeyEvent evt) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Settings2.getInstance().saveSettings();
            if ((findViewById(R.id.tabnfMain)).getVisibility()==View.VISIBLE) {
                return super.onKeyDown(keyCode, evt);
            } else showTab(R.id.tabnfMain);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
        } else return super.onKeyDown(keyCode, evt);
        return true;
    }
}
