package app.effects.settings;

import android.view.MenuItem;

import app.equalizer.AppUtils;

import com.torrenor.viperfx.R;

import java.util.Arrays;

import l.b.i.n0;

public final class PresetMenuClickListener implements n0.a {
    public final PresetFragment.PresetViewHolder owner;
    public final CharSequence presetName;

    /**
     * Item 0 loads, 1 overwrites, 2 opens rename and 3 deletes. Each action except rename sends
     * its tag with the preset name to the fragment's listener.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != 0) {
            if (itemId == 1) {
                PersistentDialog.OnClickListener clickListener = this.owner.presetFragment.getClickListener();
                CharSequence presetName = this.presetName;
                AppUtils.dispatchDialogResult(clickListener, 0, "preset_overwrite", presetName, null, 9, null);
            } else if (itemId == 2) {
                PresetFragment.PresetViewHolder holder = this.owner;
                CharSequence presetName = this.presetName;
                // The rename dialog is prefilled with the current name and shown under tag
                // preset_rename.
                PresetNameDialog dialog = new PresetNameDialog();
                String format = holder.presetFragment.B(R.string.rename_preset);
                dialog.title = String.format(format, Arrays.copyOf(new Object[]{presetName}, 1));
                dialog.positiveButtonText = holder.presetFragment.B(android.R.string.ok);
                dialog.negativeButtonText = holder.presetFragment.B(android.R.string.cancel);
                dialog.itemName = presetName;
                dialog.G0(holder.presetFragment.w(), "preset_rename");
            } else if (itemId == 3) {
                PersistentDialog.OnClickListener clickListener = this.owner.presetFragment.getClickListener();
                CharSequence presetName = this.presetName;
                AppUtils.dispatchDialogResult(clickListener, 0, "preset_delete", presetName, null, 9, null);
            }
        } else {
            PersistentDialog.OnClickListener clickListener = this.owner.presetFragment.getClickListener();
            CharSequence presetName = this.presetName;
            AppUtils.dispatchDialogResult(clickListener, 0, "preset_load", presetName, null, 9, null);
        }
        // Every item, including unknown ids and rename, closes the preset fragment, and the click
        // always counts as handled.
        this.owner.presetFragment.B0(false, false);
        return true;
    }

    public PresetMenuClickListener(PresetFragment.PresetViewHolder presetViewHolder, CharSequence charSequence) {
        this.owner = presetViewHolder;
        this.presetName = charSequence;
    }
}
