/*
 * Shows an EqualizerSurface in a list preference row and loads its band levels from the persisted
 * string, which holds one float per band separated by semicolons. The defaultValue read from the
 * Preference attributes in the constructor is used when nothing is stored. Positions in the string
 * map to band indices on the surface.
 */
package com.torrenor.viperfx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.torrenor.viperfx.R;
import com.torrenor.viperfx.view.EqualizerSurface;

import java.util.List;
import java.util.ListIterator;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class GraphicEqualizerPreference extends ListPreference {
    public final String defaultValue;
    public EqualizerSurface equalizerSurface;

    public GraphicEqualizerPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, androidx.preference.R.styleable.Preference);
        this.defaultValue = obtainStyledAttributes.getString(11);
        obtainStyledAttributes.recycle();
    }

    @Override
    protected void onSetInitialValue(Object obj) {
        if (obj != null) {
            // A null default writes nothing to storage.
            persistString((String) obj);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return String.valueOf(typedArray.getString(index));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        // The surface is looked up again on every bind; when the row lacks it, no level is
        // applied.
        this.equalizerSurface = (EqualizerSurface) view.findViewById(R.id.layout_equalizer);
        String str = this.defaultValue;
        String persisted = getPersistedString(str);
        String[] strArr = {";"};
        // For "3.0;-1.5;" the split gives 3.0, -1.5 and an empty entry; the empty tail is dropped,
        // so band 0 gets 3.0 and band 1 gets -1.5.
        List parts = StringsKt.split(persisted, strArr, false, 0);
        // Drop trailing empty entries
        Iterable bands = CollectionsKt.emptyList();
        // An empty string splits into one empty entry, so no band is set; an empty entry between
        // values still reaches Float.parseFloat, which throws on it.
        if (!parts.isEmpty()) {
            ListIterator iterator = parts.listIterator(parts.size());
            while (iterator.hasPrevious()) {
                if (((String) iterator.previous()).length() != 0) {
                    bands = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                    break;
                }
            }
        }
        int index = 0;
        for (Object str2 : bands) {
            int nextIndex = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String str3 = (String) str2;
            EqualizerSurface surface = this.equalizerSurface;
            if (surface != null) {
                surface.setLevel(index, Float.parseFloat(str3), false);
            }
            index = nextIndex;
        }
    }
}
