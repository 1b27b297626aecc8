/*
 * Shows a bottom sheet with a title and an HTML description for a setting. The caller supplies
 * "title" and "key" arguments, as the long press in CollapsiblePreferenceGroup does. The key picks
 * a string resource named description_ followed by the key, and a generic no-documentation string
 * is used when no such resource exists. The collapse button dismisses the sheet.
 */
package app.effects.settings;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.torrenor.viperfx.R;

public final class PresetDetailsSheet extends BottomSheetDialogFragment {
    public static final String KEY_KEY = "key";

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater
                .inflate(R.layout.bottom_sheet_details, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // requireArguments throws if the sheet was shown without arguments.
        String string = requireArguments().getString(KEY_KEY);
        Resources resources = getResources();
        StringBuilder builder = new StringBuilder("description_");
        builder.append(string);
        String resourceName = builder.toString();
        Context context = requireContext();
        // getIdentifier returns 0 when no string of that name exists in the app's package; for key
        // bass the name looked up is description_bass.
        int identifier = resources.getIdentifier(resourceName, "string", context.getPackageName());
        if (identifier == 0) {
            identifier = R.string.no_documentation_available;
        }
        AppCompatTextView appCompatTextView = (AppCompatTextView) view.findViewById(R.id.bottom_sheet_title);
        appCompatTextView.setText(requireArguments().getCharSequence("title"));
        ((AppCompatImageButton) view.findViewById(R.id.bottom_sheet_collapse)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dismiss();
            }
        });
        AppCompatTextView textView = (AppCompatTextView) view.findViewById(R.id.bottom_sheet_text_content);
        String text = getString(identifier);

        Spanned spanned;
        // The flags overload of Html.fromHtml exists only from API 24, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            spanned = Html.fromHtml(text, 63);
        } else {
            spanned = Html.fromHtml(text);
        }
        textView.setText(spanned);
        NestedScrollView views = (NestedScrollView) view.findViewById(R.id.scroll_view);
        views.setScrollIndicators(1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
