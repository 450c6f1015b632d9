package app.security

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * One digit per field: typing a digit moves the focus to the next field, deleting it moves the
 * focus back to the previous one.
 */
class OtpTextWatcher(val field: EditText, val fields: Array<EditText>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val index = fields.indexOf(field)
        if (s!!.length == 1 && index < fields.size - 1) fields[index + 1].requestFocus()
        else if (s.isEmpty() && index > 0) fields[index - 1].requestFocus()
    }
}
