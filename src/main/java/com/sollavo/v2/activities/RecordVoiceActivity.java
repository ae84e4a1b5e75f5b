/*
 * Screen for recording, trimming, playing back and sending a voice clip. A RecordVoicePresenter
 * owns the recording logic. This activity only builds the views, forwards clicks, marker drags,
 * menu actions and permission results to it, and implements the listener callbacks the presenter
 * uses to change the UI. The record button's state (INITIAL, RECORDING, RECORD_PAUSED, UPLOADED)
 * drives which footer controls, hints and the send menu item are visible. Callbacks that may
 * arrive off the main thread post their view changes through runOnUiThread. The presenter must
 * exist before initControls runs, and the visualizer and markers are attached only after they have
 * been looked up.
 */
package com.sollavo.v2.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.AmplitudeSelector;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.sollavo.v2.view.visualizer.VisualizerView;
import com.bralevio.v2.rc.R;

public class RecordVoiceActivity extends TrackableActivity implements View.OnClickListener, RecordVoicePresenter.RecordVoiceListener, EditMarkerView.EditMarkerListener {

    /**
     * These role constants are set as view tags on the hint text views, so each view carries its
     * role when it is handed to the presenter's setRecordHint.
     */
    public static final int HEADER_TEXT = 0;
    public static final int FOOTER_TEXT = 1;
    public static final int PLAY_REVERT_TEXT = 2;
    public static final int EDIT_APPLY_TEXT = 3;

    private final static String TAG = "VoiceRecorder";

    // visualization components
     TextView recordTime;
     TextView recordHeader;
     TextView hintText;
    // footer icons
     ImageView playRecordButton, editRecordButton, recordPlaceHolder;
     TextView playRevertHint, editApplyHint;
    // send menu item
     MenuItem sendRecord;
    ConstraintLayout mainButtonsContainer;

    ViewGroup visualizerParent;
    RecordButton recordButton;
    VisualizerView visualizerView;

    // cutters
    EditMarkerView leftSideCutter;
    EditMarkerView rightSideCutter;
    AmplitudeSelector leftSelector;
    /**
     * Handler created on the UI thread in initControls.
     */
    Handler timeTicker;

    private RecordVoicePresenter voicePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_voice);
        // The presenter is built before initControls because setLocalization, called at its end,
        // already uses it.
        voicePresenter = new RecordVoicePresenter(this);
        initControls();
        // The visualizer and cutters are attached after initControls, since they are null until
        // findViewById has run.
        voicePresenter.attachVisualizer(visualizerView);
        voicePresenter.attachEditSelectors(leftSideCutter, rightSideCutter);
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle( getToolbarTitle() );
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isFinishing lets the presenter tell a real exit apart from the activity merely going to
        // the background.
        voicePresenter.stop(isFinishing());
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the base teardown, while the views it may touch still
        // exist.
        voicePresenter.destroy();
        super.onDestroy();
    }

    // permissions request callback
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        voicePresenter.handlePermissionsResponse(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.voice_record_menu, menu);
        // setButtonState, applyEditCallback and revertToInitial toggle this item, so they rely on
        // it having been assigned here.
        sendRecord = menu.findItem(R.id.action_send_record);
        voicePresenter.translateTitle(sendRecord);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Send opens the presenter's message dialog and Home goes through the same handler as
        // Back; true is returned for every item, handled or not.
        switch (id){
            case R.id.action_send_record:
                voicePresenter.openMessageDialog();
                break;
            case android.R.id.home:
                voicePresenter.handleHomeButtonClick();
                break;
        }
        return true;
    }

    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECORD;
    }

    /**
     * Returns an empty title when the features model is not loaded or has no RECORD page model.
     */
    protected String getToolbarTitle() {
        PageModel.Type pageModelType = getDrawerItemType();
        PageModel pageModel = null;

        if ( SollavoDataStore.getInstance().getFeaturesModel() == null) {
            pageModel = null;
        } else {
            pageModel = SollavoDataStore.getInstance().getFeaturesModel().getPageModel(pageModelType);
        }
        if ( pageModel != null ){
            return pageModel.getTitle(this);
        }else {
            return "";
        }
    }

    //initialize all controls
    private void initControls(){
        // top items
        recordTime = (TextView) findViewById(R.id.record_header_time);

        recordHeader = (TextView)findViewById(R.id.record_header);
        // The tag identifies this view as the header when setRecordHint receives it.
        recordHeader.setTag(HEADER_TEXT);
        timeTicker = new Handler();

        hintText = (TextView) findViewById(R.id.start_record_info);
        hintText.setTag(FOOTER_TEXT);

        // central icons
        visualizerView = (VisualizerView) findViewById(R.id.visualizer);

        recordButton = (RecordButton) findViewById(R.id.record_button);
        // The activity is the single click listener for the record, play/revert and edit/apply
        // buttons, and onClick dispatches on the view id.
        recordButton.setOnClickListener(this);
        // footer icons
        playRecordButton = (ImageView) findViewById(R.id.play_revert_recorded);
        playRecordButton.setOnClickListener(this);

        playRevertHint = (TextView)findViewById(R.id.play_revert_record);
        playRevertHint.setTag(PLAY_REVERT_TEXT);

        editRecordButton = (ImageView) findViewById(R.id.cut_apply_record);
        editRecordButton.setOnClickListener(this);

        editApplyHint = (TextView)findViewById(R.id.edit_apply_record);
        editApplyHint.setTag(EDIT_APPLY_TEXT);

        mainButtonsContainer =  (ConstraintLayout) findViewById(R.id.record_buttons_container);

        recordPlaceHolder = (ImageView) findViewById(R.id.default_record_holder);
        visualizerParent = (ViewGroup) findViewById(R.id.wave_scale_holder);

        // editing markers
        leftSideCutter = (EditMarkerView) findViewById(R.id.left_cuter);
        // The activity is registered as the touch listener on both edit markers.
        leftSideCutter.setOnTouchListener(this);
        rightSideCutter = (EditMarkerView) findViewById(R.id.right_cuter);
        rightSideCutter.setOnTouchListener(this);
        leftSelector = (AmplitudeSelector) findViewById(R.id.left_selector);

        setLocalization();
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the presenter instead of the default finish, so the presenter decides
        // whether and how the page closes.
        voicePresenter.handleHomeButtonClick();
    }

    private void setLocalization(){
        // Shows the initial hint for whatever state the record button starts in.
        voicePresenter.setRecordHint(hintText, recordButton.getButtonState());
    }

    @Override
    public void markerTouchStart(EditMarkerView marker, float x){
       // Marker drags are forwarded with the touch x position; the presenter turns them into trim
       // edits.
       voicePresenter.startEditRecord(marker, x);
    }

    @Override
    public void markerTouchMove(EditMarkerView marker, float x){
        voicePresenter.moveEditRecord(marker, x);
    }

    @Override
    public void markerTouchEnd(EditMarkerView marker){

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // start recording and stop recording
            case R.id.record_button:
                voicePresenter.handleRecordButtonClick(recordButton.getButtonState());
                break;
            // play and revert buttons
            case R.id.play_revert_recorded:
                voicePresenter.handlePlayRevertButton();
                break;

            case R.id.cut_apply_record:
                voicePresenter.handleEditApplyButton();
                break;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void callPermissionsRequest(String [] permissions, int requestId){
        requestPermissions( permissions, requestId);
    }

    @Override
    public boolean isLiveActivity() {
        // Delegates to GcmRegisterUtils with this activity as context.
        return GcmRegisterUtils.checkForLiveActivity( this );
    }

    @Override
    public void showToast(final String message, final boolean closePage) {
        // Posted to the UI thread because the presenter may report from a worker thread; with
        // closePage the toast is shown and then the activity finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RecordVoiceActivity.this, message, Toast.LENGTH_LONG).show();
                if (closePage) {
                    RecordVoiceActivity.this.finish();
                }
            }
        });
    }

    @Override
    public void permissionsGranted(boolean granted) {
        if(granted){
            setButtonState(RecordButton.RecordState.RECORDING);
            recordButton.downscale();
            recordPlaceHolder.setVisibility(View.GONE);
            visualizerParent.setVisibility(View.VISIBLE);
            recordTime.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateTimeText(final String time) {
        // Time text is posted to the UI thread because it can come from a timer running elsewhere.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordTime.setText(time);
            }
        });
    }

    @Override
    public void updateAmplitudeSelector(float value, int length){
        // Unlike the time update, this draws on the selector directly without posting to the UI
        // thread.
        leftSelector.setDrawRect(value, length);
    }

    @Override
    public RecordButton.RecordState getButtonState() {
        return recordButton.getButtonState();
    }

    @Override
    public void setButtonState(final RecordButton.RecordState state) {
       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               // The new state is stored first so that the four setRecordHint calls read it and
               // refresh header, footer and both button hints.
               recordButton.setButtonState(state);
               voicePresenter.setRecordHint(hintText, recordButton.getButtonState());
               voicePresenter.setRecordHint(recordHeader, recordButton.getButtonState());
               voicePresenter.setRecordHint(playRevertHint, recordButton.getButtonState());
               voicePresenter.setRecordHint(editApplyHint, recordButton.getButtonState());
               switch (state){

                   // In RECORD_PAUSED the play, edit and send controls appear, and during
                   // RECORDING they are hidden; other states leave visibility as it is.
                   case RECORD_PAUSED:
                   {
                       editRecordButton.setVisibility(View.VISIBLE);
                       playRecordButton.setVisibility(View.VISIBLE);
                       playRevertHint.setVisibility(View.VISIBLE);
                       editApplyHint.setVisibility(View.VISIBLE);
                       sendRecord.setVisible(true);
                       break;
                   }
                   case RECORDING:
                   {
                       editRecordButton.setVisibility(View.INVISIBLE);
                       playRecordButton.setVisibility(View.INVISIBLE);
                       playRevertHint.setVisibility(View.INVISIBLE);
                       editApplyHint.setVisibility(View.INVISIBLE);
                       sendRecord.setVisible(false);
                       break;
                   }
               }
           }
       });
    }

    @Override
    public void playRevertCallback(int imageId, String text) {
        playRecordButton.setImageResource(imageId);
        playRevertHint.setText(text);
    }

    @Override
    public void applyEditCallback(int imageId, String text, boolean correctRange) {
        editRecordButton.setImageResource(imageId);
        editApplyHint.setText(text);
        // The send item is hidden while correctRange is true and shown when it is false.
        sendRecord.setVisible( !correctRange );

    }

    @Override
    public void showCutScreen() {
        leftSideCutter.setVisibility(View.VISIBLE);
        rightSideCutter.setVisibility(View.VISIBLE);
    }

    @Override
    public void revertToInitial() {
        // setButtonState posts its runnable before the layout reset below, so hints switch to
        // INITIAL before the views are rearranged.
        setButtonState(RecordButton.RecordState.INITIAL);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordTime.setVisibility(View.GONE);

                recordButton.upscale();
                recordPlaceHolder.setVisibility(View.VISIBLE);

                visualizerParent.setVisibility(View.GONE);
                leftSideCutter.setVisibility(View.GONE);
                rightSideCutter.setVisibility(View.GONE);

                mainButtonsContainer.setVisibility(View.VISIBLE);
                leftSelector.clear();
                editRecordButton.setVisibility(View.INVISIBLE);
                playRecordButton.setVisibility(View.INVISIBLE);
                playRevertHint.setVisibility(View.INVISIBLE);
                editApplyHint.setVisibility(View.INVISIBLE);
                sendRecord.setVisible(false);
            }
        });

    }

    @Override
    public void onSuccessUpload() {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // The button state is set directly rather than through setButtonState, so hints,
                // footer controls and the send item are not refreshed here.
                recordButton.setButtonState(RecordButton.RecordState.UPLOADED);
                visualizerView.clear();
            }
        });
    }

    @Override
    public void onFailedUpload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On failure the button goes back to RECORD_PAUSED, again without refreshing hints
                // or visibility.
                recordButton.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
            }
        });
    }

    @Override
    public void displayRecordAmplitude() {
        leftSideCutter.setVisibility(View.INVISIBLE);
        leftSideCutter.setX(0);
        rightSideCutter.setVisibility(View.INVISIBLE);
        // The markers are reset to the visualizer's edges: left at x 0, right at width minus its
        // own width, for example 1080 - 48 = 1032.
        rightSideCutter.setX(visualizerView.getWidth() - rightSideCutter.getWidth());
        hintText.setVisibility(View.VISIBLE);
        // The trim selection and visualizer offsets are cleared so the full recording is shown
        // again.
        leftSelector.clear();
        visualizerView.clearOffsets();
    }

    @Override
    public void closePage() {
        finish();
    }

    @Override
    public void stopPlayer() {
        boolean isAnyPlayback = false;
        // Checks the service instance and the helper's playing and buffering flags, and calls stop
        // only when one of them is active.
        if ( (PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying())
                || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering() ) {
            isAnyPlayback = true;
        }

        if ( isAnyPlayback ) {
            PlaybackServiceHelper.stop(this);
        }
    }

    @Override
    public Activity getViewActivity() {
        return this;
    }
}
