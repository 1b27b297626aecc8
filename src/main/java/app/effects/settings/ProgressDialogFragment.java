/*
 * A retained dialog fragment that shows a progress bar with a "current/max" label and a bold
 * whole-percent label. configureBuilder inflates the layout, keeps its views and creates a
 * main-looper handler. That handler's message 0 reads the bar and rewrites both labels.
 * configureBuilder then sizes the bar from max and asks for a first refresh. setProgress always
 * stores the value but only touches the bar between onStart and onStop, and onStart replays the
 * stored value. The caller sets max directly on the field.
 */
package app.effects.settings;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import java.text.NumberFormat;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class ProgressDialogFragment extends PersistentDialog {
    public ProgressBar progressBar;
    public AppCompatTextView progressNumberView;
    public AppCompatTextView progressPercentView;
    /**
     * Takes the current value and then the max as integers, so 3 of 10 shows as "3/10".
     */
    public String progressFormat = "%1$d/%2$d";
    /**
     * A locale percent format that the constructor limits to whole numbers, so 50 of 200 shows as
     * "25%" in an English locale.
     */
    public NumberFormat percentFormat;
    /**
     * Stays null until configureBuilder runs, so scheduleProgressUpdate does nothing before the
     * dialog is built.
     */
    public Handler progressHandler;
    public boolean isStarted;
    /**
     * The last requested value, kept even while stopped so that onStart can push it to the bar.
     */
    public int progress;
    /**
     * The upper bound pushed to the bar in configureBuilder and again on every setProgress while
     * started.
     */
    public int max;

    public ProgressDialogFragment() {
        NumberFormat percentInstance = NumberFormat.getPercentInstance();
        Intrinsics.checkNotNullExpressionValue(percentInstance, "NumberFormat.getPercentInstance()");
        this.percentFormat = percentInstance;
        // Keeps the same instance across configuration changes, so progress, max and the format
        // fields survive a rotation.
        setRetainInstance(true);
        this.percentFormat.setMaximumFractionDigits(0);
    }

    @Override
    public AlertDialog.Builder configureBuilder(AlertDialog.Builder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // Refreshes the number and percent labels from the progress bar
        this.progressHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                Intrinsics.checkNotNullParameter(message, "it");
                ProgressBar progressBar = ProgressDialogFragment.this.progressBar;
                Intrinsics.checkNotNull(progressBar);
                // Reads back from the bar rather than from progress, so the labels match what
                // the bar actually holds.
                int progress = progressBar.getProgress();
                ProgressBar progressBar2 = ProgressDialogFragment.this.progressBar;
                Intrinsics.checkNotNull(progressBar2);
                int max = progressBar2.getMax();
                AppCompatTextView appCompatTextView = ProgressDialogFragment.this.progressNumberView;
                if (appCompatTextView == null) {
                    // The number view is assigned in configureBuilder before the first message is
                    // sent. This throw is reached only if a message runs without that assignment.
                    Intrinsics.throwUninitializedPropertyAccessException("mProgressNumber");
                    throw null;
                }
                ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.this;
                String format = String.format(progressDialogFragment.progressFormat, Arrays.copyOf(new Object[]{Integer.valueOf(progress), Integer.valueOf(max)}, 2));
                Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
                appCompatTextView.setText(format);
                // Progress over max as a double, for example 50 and 200 give 0.25, which the
                // format turns into a whole percent.
                String format2 = ProgressDialogFragment.this.percentFormat.format((double) progress / max);
                SpannableString spannableString = new SpannableString(format2);
                // StyleSpan(1) is bold and flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, covering the whole
                // percent string.
                spannableString.setSpan(new StyleSpan(1), 0, spannableString.length(), 33);
                AppCompatTextView appCompatTextView2 = ProgressDialogFragment.this.progressPercentView;
                if (appCompatTextView2 != null) {
                    appCompatTextView2.setText(spannableString);
                    return true;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mProgressPercent");
                throw null;
            }
        });
        // Inflated without a parent, because the dialog takes the view through builder.setView
        // below.
        View view = getLayoutInflater().inflate(com.torrenor.viperfx.R.layout.alert_dialog_progress, null);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        this.progressBar = (ProgressBar) view.findViewById(com.torrenor.viperfx.R.id.progress);
        AppCompatTextView appCompatTextView = (AppCompatTextView) view.findViewById(com.torrenor.viperfx.R.id.progress_number);
        Intrinsics.checkNotNullExpressionValue(appCompatTextView, "view.progress_number");
        this.progressNumberView = appCompatTextView;
        AppCompatTextView appCompatTextView2 = (AppCompatTextView) view.findViewById(com.torrenor.viperfx.R.id.progress_percent);
        Intrinsics.checkNotNullExpressionValue(appCompatTextView2, "view.progress_percent");
        this.progressPercentView = appCompatTextView2;
        // The negative button forwards its button id and this fragment's tag to the shared click
        // listener, with no extra data.
        builder.setNegativeButton(this.negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                ProgressDialogFragment.this.getClickListener().onDialogAction(i, ProgressDialogFragment.this.getTag(), null, null);
            }
        });
        builder.setView(view);
        // The bar is sized from max before the first refresh, so the initial labels use
        // the right max.
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            progressBar.setMax(this.max);
        }
        scheduleProgressUpdate();
        return builder;
    }

    /**
     * Dismissal needs no cleanup here.
     */
    @Override
    public void onDismissed() {
    }

    public final void scheduleProgressUpdate() {
        Handler handler = this.progressHandler;
        // The hasMessages check folds a burst of updates into one pending refresh. Ten setProgress
        // calls before the main looper runs give one label update, which reads the latest bar
        // state.
        if (handler != null && !handler.hasMessages(0)) {
            Handler handler2 = this.progressHandler;
            Intrinsics.checkNotNull(handler2);
            handler2.sendEmptyMessage(0);
        }
    }

    public final void setProgress(int i) {
        if (this.isStarted) {
            // Max is applied again before the value, so a max changed after the dialog was built
            // is in place before the progress is clamped to it.
            if (this.progressBar != null) this.progressBar.setMax(this.max);
            // The animated setProgress(int, boolean) exists only from API 24, so older releases
            // jump straight to the value.
            if (Build.VERSION.SDK_INT < 24) {
                ProgressBar progressBar = this.progressBar;
                if (progressBar != null) {
                    progressBar.setProgress(i);
                }
            } else {
                ProgressBar progressBar2 = this.progressBar;
                if (progressBar2 != null) {
                    progressBar2.setProgress(i, true);
                }
            }
            scheduleProgressUpdate();
        }
        // Stored whether or not the fragment is started, so a value set while stopped is not lost.
        this.progress = i;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set after super.onStart() and cleared after super.onStop(). This bounds when setProgress may
        // touch the views.
        this.isStarted = true;
        // Replays the stored value now that views may be touched. This also refreshes the labels
        // after a restart.
        setProgress(this.progress);
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this point setProgress only records the value until the next onStart.
        this.isStarted = false;
    }
}
