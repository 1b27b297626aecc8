/*
 * Makes a preference group whose row carries a persisted on/off switch and can also fold its
 * children away. Tapping the row shows or hides every child, or toggles the switch when there are
 * no children. A long press opens a PresetDetailsSheet with the group's title and key through
 * fragmentManager, which outside code must set. childrenVisible sets each child's visibility as it
 * is added, and instance state saves and restores that visibility so the children keep it across
 * recreation.
 */
package com.torrenor.viperfx.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.os.BundleKt;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupKt;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.torrenor.viperfx.R;

import app.effects.settings.PresetDetailsSheet;

import java.util.Iterator;

import kotlin.Pair;

@SuppressLint("PrivateResource")
public final class CollapsiblePreferenceGroup extends PreferenceGroup {
    /**
     * When fragmentManager is null, a long press shows nothing but is still consumed.
     */
    public FragmentManager fragmentManager;
    public boolean initialized;
    public SwitchMaterial switchWidget;
    /**
     * Starts false, so children added before any restore are hidden.
     */
    public boolean childrenVisible;

    public CollapsiblePreferenceGroup(Context context, AttributeSet attributeSet) {
        // Uses the Material switch preference style for its row.
        super(context, attributeSet, R.attr.preferenceStyle, R.style.Preference_SwitchPreferenceCompat_Material);
    }

    @Override
    protected void onSetInitialValue(Object obj) {
        // A null default writes nothing to storage.
        if (obj != null) {
            persistBoolean((Boolean) obj);
        }
    }

    /**
     * Stores whether children are shown under "visible". A group with no children saves false.
     * onRestoreInstanceState reads this Bundle back.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        // Example: three children with the first one hidden save visible as false, whatever the
        // other two show.
        return BundleKt.bundleOf(
                new Pair[]{new Pair("super", super.onSaveInstanceState()), new Pair("visible", Boolean.valueOf(getPreferenceCount() != 0 && getPreference(0).isVisible()))}
        );
    }

    @Override
    protected boolean onPrepareAddPreference(Preference preference) {
        // New children take the group's current state, so ones added after a restore match the
        // restored visibility.
        preference.setVisible(this.childrenVisible);
        preference.onParentChanged(this, shouldDisableDependents());
        return true;
    }

    /**
     * Only changes the children. The childrenVisible field is left as is; only onRestoreInstanceState
     * stores it.
     */
    public final void setChildrenVisible(boolean visible) {
        Iterator<Preference> children = PreferenceGroupKt.iterator(this);
        while (children.hasNext()) {
            ((Preference) children.next()).setVisible(visible);
        }
    }

    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }

    public final boolean isChecked() {
        // With nothing stored, the switch reads as off.
        return getPersistedBoolean(false);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // An unset default attribute counts as false.
        return Boolean.valueOf(typedArray.getBoolean(index, false));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        SwitchMaterial switchMaterial;
        super.onBindViewHolder(holder);
        View switchView = holder.findViewById(R.id.switch_widget);
        if (!(switchView instanceof SwitchMaterial)) {
            switchView = null;
        }
        SwitchMaterial switchMaterial2 = (SwitchMaterial) switchView;
        if (switchMaterial2 != null) {
            // The new listener is installed before setChecked, so a recycled switch that changes
            // state here persists to this group rather than through an earlier listener.
            switchMaterial2
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            CollapsiblePreferenceGroup.this.persistBoolean(isChecked);
                        }
                    });
            switchMaterial2.setChecked(isChecked());
            switchMaterial = switchMaterial2;
        } else {
            switchMaterial = null;
        }
        // Holds null when the row has no SwitchMaterial, and then a tap on a childless row does
        // nothing.
        this.switchWidget = switchMaterial;
        View view = holder.itemView;
        if (view != null) {

            // Without children the row toggles the switch, otherwise it shows or hides the children
            class GroupClickListener implements View.OnClickListener {
                @Override
                public final void onClick(View view) {
                    if (CollapsiblePreferenceGroup.this.getPreferenceCount() == 0) {
                        SwitchCompat switchCompat = CollapsiblePreferenceGroup.this.switchWidget;
                        if (switchCompat != null) {
                            switchCompat.toggle();
                        }
                        return;
                    }
                    CollapsiblePreferenceGroup collapsiblePreferenceGroup = CollapsiblePreferenceGroup.this;
                    // The first child's visibility decides the new state for all children, so mixed
                    // visibility becomes uniform.
                    Preference firstChild = collapsiblePreferenceGroup.getPreference(0);
                    collapsiblePreferenceGroup.setChildrenVisible(!firstChild.isVisible());
                }
            }
            view.setOnClickListener(new GroupClickListener());
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    PresetDetailsSheet fragment = new PresetDetailsSheet();
                    // These are the title and key arguments PresetDetailsSheet reads; the key
                    // selects its description resource.
                    fragment.setArguments(BundleKt.bundleOf(new Pair[]{new Pair("title", CollapsiblePreferenceGroup.this.getTitle()), new Pair("key", CollapsiblePreferenceGroup.this.getKey())}));
                    FragmentManager manager = CollapsiblePreferenceGroup.this.fragmentManager;
                    if (manager != null) {
                        fragment.show(manager, null);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Expects the Bundle built by onSaveInstanceState. childrenVisible is stored before the super
     * call and applied again afterwards, so the children end up matching it.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        Bundle bundle = (Bundle) parcelable;
        // A Bundle that lacks visible restores as hidden, since getBoolean defaults to false.
        this.childrenVisible = bundle.getBoolean("visible");
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        setChildrenVisible(this.childrenVisible);
    }
}
