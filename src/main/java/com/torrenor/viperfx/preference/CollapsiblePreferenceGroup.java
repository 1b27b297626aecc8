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
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.torrenor.viperfx.R;

import app.effects.settings.PresetDetailsSheet;

import l.k.b.q_2;
import l.q.i;
import l.q.m_2;

@SuppressLint("PrivateResource")
public final class CollapsiblePreferenceGroup extends PreferenceGroup {
    public q_2 fragmentManager;
    public boolean initialized;
    public SwitchMaterial switchWidget;
    public boolean childrenVisible;

    public CollapsiblePreferenceGroup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.preferenceStyle, R.style.Preference_SwitchPreferenceCompat_Material);
    }

    @Override
    public void B(Object obj) {
        if (obj != null) {
            E((Boolean) obj);
        }
    }

    /**
     * Stores whether children are shown under "visible". A group with no children saves false. z
     * reads this Bundle back.
     */
    @Override
    public Parcelable A() {
        return l.h.b.c.d(
                new o.e[]{new o.e("super", super.A()), new o.e("visible", Boolean.valueOf(O() != 0 && N(0).A))}
        );
    }

    /**
     * Every added child takes the group's stored childrenVisible, so children added after a
     * restore match it. Every child is accepted.
     */
    @Override
    public boolean Q(Preference preference) {
        preference.I(this.childrenVisible);
        preference.y(J());
        return true;
    }

    /**
     * Only changes the children. The childrenVisible field is left as is; only z stores it.
     */
    public final void setChildrenVisible(boolean visible) {
        i children = new i(this);
        while (children.hasNext()) {
            ((Preference) children.next()).I(visible);
        }
    }

    public final boolean isChecked() {
        return e(false);
    }

    /**
     * The XML default is read as a boolean and is false when absent.
     */
    @Override
    public Object w(TypedArray typedArray, int index) {
        return Boolean.valueOf(typedArray.getBoolean(index, false));
    }

    /**
     * Only a SwitchMaterial with id switch_widget is wired. Otherwise switchWidget is null, and a
     * tap on a childless row does nothing.
     */
    @Override
    public void s(m_2 holder) {
        SwitchMaterial switchMaterial;
        super.s(holder);
        View switchView = holder.w(R.id.switch_widget);
        if (!(switchView instanceof SwitchMaterial)) {
            switchView = null;
        }
        SwitchMaterial switchMaterial2 = (SwitchMaterial) switchView;
        if (switchMaterial2 != null) {
            switchMaterial2
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            CollapsiblePreferenceGroup.this.E(isChecked);
                        }
                    });
            // This runs after the listener is attached, so syncing the switch also calls E with
            // the value it already holds.
            switchMaterial2.setChecked(isChecked());
            switchMaterial = switchMaterial2;
        } else {
            switchMaterial = null;
        }
        this.switchWidget = switchMaterial;
        View view = holder.a_4;
        if (view != null) {

            // Without children the row toggles the switch, otherwise it shows or hides the children
            class GroupClickListener implements View.OnClickListener {
                @Override
                public final void onClick(View view) {
                    if (CollapsiblePreferenceGroup.this.O() == 0) {
                        SwitchCompat switchCompat = CollapsiblePreferenceGroup.this.switchWidget;
                        if (switchCompat != null) {
                            switchCompat.toggle();
                        }
                        return;
                    }
                    CollapsiblePreferenceGroup collapsiblePreferenceGroup = CollapsiblePreferenceGroup.this;
                    // The first child's A decides the new state for all children, so mixed
                    // visibility becomes uniform.
                    Preference firstChild = collapsiblePreferenceGroup.N(0);
                    collapsiblePreferenceGroup.setChildrenVisible(!firstChild.A);
                }
            }
            view.setOnClickListener(new GroupClickListener());
            // The long press is always reported as handled. The sheet only opens when
            // fragmentManager has been set.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    PresetDetailsSheet fragment = new PresetDetailsSheet();
                    fragment.t0(l.h.b.c.d(new o.e[]{new o.e("title", CollapsiblePreferenceGroup.this.l_3), new o.e("key", CollapsiblePreferenceGroup.this.p)}));
                    q_2 manager = CollapsiblePreferenceGroup.this.fragmentManager;
                    if (manager != null) {
                        fragment.G0(manager, null);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Expects the Bundle built by A. childrenVisible is stored before super.z and applied again
     * afterwards, so the children end up matching it.
     */
    @Override
    public void z(Parcelable parcelable) {
        Bundle bundle = (Bundle) parcelable;
        this.childrenVisible = bundle.getBoolean("visible");
        super.z(bundle.getParcelable("super"));
        setChildrenVisible(this.childrenVisible);
    }
}
