/*
 * Lets the user enable, disable and reorder four pointer modes stored as one int in setting 20.
 * Each byte holds one entry, lowest byte first: its low three bits are the mode number 1 to 4, and
 * bit 0x08 marks it enabled. getItemCount unpacks the setting into pointerModes in that order, the
 * menu and check boxes change the list, and saveModes packs it back after each change.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.landetro.xedgepro.R;

import app.core.Settings;
import app.core.SettingsStore;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;

import java.util.ArrayList;

/** 指针模式列表 */
public class PointerModesFragment extends BaseListFragment implements Settings.LabelIds {
    private CharSequence getModeLabel(int mode) {return getStringText(labelIds[mode]);}

    private SettingsStore settings;
    private ArrayList<Integer> pointerModes;

    /**
     * List index i goes to bit shift i*8; e.g. the list [0x09, 0x0a, 0x0b, 0x0c] packs to
     * 0x0c0b0a09.
     */
    private void saveModes() {
        int temp = 0;
        for (int index = 0; index < 4; ++index) {
            temp |= pointerModes.get(index) << (index << 3);
        }
        settings.putInt(getContext(), 20, temp);
    }

    @Override protected void onFragmentResult(Bundle result, int id) {
        if (result == null) return;
        if (id != 1) return;

        int position, index;
        switch (result.getInt("result", -1)) {
            case 0: {
                CheckBoxItem item = (CheckBoxItem) getItemView(getSelectedPosition());
                item.setChecked(!item.isChecked());
                break;
            }
            case 1:
                position = getSelectedPosition();
                // The first row cannot move up; moving swaps the entry with its neighbour in both
                // the list and the adapter, then saves.
                if (position > 0) {
                    index = position - 1; pointerModes.add(index, pointerModes.remove(position));
                    moveItem(position, index); saveModes();
                }
                break;
            case 2:
                position = getSelectedPosition();
                // 3 is the last of the four rows, which cannot move down.
                if (position < 3) {
                    index = position + 1; pointerModes.add(index, pointerModes.remove(position));
                    moveItem(position, index); saveModes();
                }
                break;
        }
    }

    @Override protected View createItemView(int position) {
        int tmp = pointerModes.get(position);
        // mode keeps the three mode bits and enabled keeps the 0x08 flag; e.g. 0x0b is mode 3,
        // enabled.
        final int mode = tmp & 0x07; boolean enabled = (tmp & 0x08) != 0;
        CheckBoxItem item = new CheckBoxItem(getModeLabel(mode), null, enabled);
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int temp;
                // Searches by mode rather than by position because the row may have moved since
                // this listener was created.
                for (int index = 0; index < 4; ++index) {
                    temp = pointerModes.get(index) & 0x07;
                    if (temp == mode) {
                        if (isChecked) temp = mode | 0x08; else temp = mode;
                        pointerModes.set(index, temp); saveModes(); break;
                    }
                }
            }
        });
        return item;
    }

    @Override protected void onItemClick(int position) {
        CharSequence[] items = {
                getStringText((pointerModes.get(position) & 0x08) != 0 ? R.string.disable : R.string.enable),
                getStringText(R.string.move_up),
                getStringText(R.string.move_down)
        };
        showDialogForResult(new ChoiceDialog().setItems(items), 1);
    }

    @Override protected int getItemCount() {
        setTitleRes(R.string.gesture_pointer_modes);

        settings = getAppInstance().getSettings();
        pointerModes = new ArrayList<>(4);

        // 读取指针模式配置
        int temp = settings == null ? 0 : settings.getInt(20, 0);
        if (temp == 0) {
            // 如果未设置过指针模式，使用默认值：四种模式全部启用，顺序为 1、2、3、4。
            temp = 0x0c0b0a09;
        } else {
            // 设置过指针模式，验证配置内容是否正确
            for (int shift = 0; shift <= 24; shift += 8) {
                int mode = (temp >>> shift) & 0x07;
                if ((mode < 1) || (mode > 4) || pointerModes.contains(mode)) {
                    temp = 0x0c0b0a09; settings.putInt(getContext(), 20, temp);
                    break;
                } else {
                    pointerModes.add(mode);
                }
            }
            pointerModes.clear();
        }

        for (int shift = 0; shift <= 24; shift += 8) {
            // Masking with 0x0f keeps both the mode and the enabled flag.
            pointerModes.add((temp >>> shift) & 0x0f);
        }
        return 4;
    }
}
