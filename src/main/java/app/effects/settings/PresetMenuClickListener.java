/*
 * Handles the popup menu of one preset row. Menu ids 0, 1 and 3 forward load, overwrite and delete
 * to the preset fragment's click listener, as action 0 with a tag, the preset name and no value.
 * Id 2 opens a PresetNameDialog to rename the preset. After any item, including an unknown id, the
 * preset fragment is dismissed and the click is reported as handled.
 */
package app.effects.settings;

import android.view.MenuItem;

import com.torrenor.viperfx.R;

import java.util.Arrays;

import androidx.appcompat.widget.PopupMenu;

public final class PresetMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final PresetFragment.PresetViewHolder owner;
    public final CharSequence presetName;

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != 0) {
            if (itemId == 1) {
                PersistentDialog.OnClickListener clickListener = this.owner.presetFragment.getClickListener();
                CharSequence presetName = this.presetName;
                clickListener.onDialogAction(0, "preset_overwrite", presetName, null);
            } else if (itemId == 2) {
                PresetFragment.PresetViewHolder holder = this.owner;
                CharSequence presetName = this.presetName;
                PresetNameDialog dialog = new PresetNameDialog();
                String format = holder.presetFragment.getString(R.string.rename_preset);
                // rename_preset is a format string that receives the preset name as its only
                // argument.
                dialog.title = String.format(format, Arrays.copyOf(new Object[]{presetName}, 1));
                dialog.positiveButtonText = holder.presetFragment.getString(android.R.string.ok);
                dialog.negativeButtonText = holder.presetFragment.getString(android.R.string.cancel);
                // itemName prefills the field when no saved text exists, and it is passed back
                // with the new name when the dialog reports under the preset_rename tag.
                dialog.itemName = presetName;
                dialog.show(holder.presetFragment.getParentFragmentManager(), "preset_rename");
            } else if (itemId == 3) {
                PersistentDialog.OnClickListener clickListener = this.owner.presetFragment.getClickListener();
                CharSequence presetName = this.presetName;
                clickListener.onDialogAction(0, "preset_delete", presetName, null);
            }
        } else {
            PersistentDialog.OnClickListener clickListener = this.owner.presetFragment.getClickListener();
            CharSequence presetName = this.presetName;
            clickListener.onDialogAction(0, "preset_load", presetName, null);
        }
        this.owner.presetFragment.dismiss();
        return true;
    }

    public PresetMenuClickListener(PresetFragment.PresetViewHolder presetViewHolder, CharSequence charSequence) {
        this.owner = presetViewHolder;
        this.presetName = charSequence;
    }
}
