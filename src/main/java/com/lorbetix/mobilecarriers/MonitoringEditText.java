package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText whose Paste item of the text context menu is handed to its listener, which puts the
 * clipboard's text into the field itself. Without a listener the paste runs as usual.
 */
public class MonitoringEditText extends AppCompatEditText {

    public interface OnCutCopyPasteListener {
        void onPaste();
    }

    private OnCutCopyPasteListener listener;

    public MonitoringEditText(Context context) {
        super(context);
    }

    public MonitoringEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MonitoringEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCutCopyPasteListener(OnCutCopyPasteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste && listener != null) {
            listener.onPaste();
            return true;
        }
        return super.onTextContextMenuItem(id);
    }
}
