/*
 * A content part that wraps plain text. Its bytes are the text encoded in MmsUtil's MMS charset.
 */
package com.melravel.rdsmsmms.mms.model;

import android.content.Context;

import com.melravel.rdsmsmms.mms.util.MmsUtil;
import com.melravel.rdsmsmms.util.StringsUtil;

public class TextPart extends ContentPart {

    private static final long serialVersionUID = 2852526087544492601L;
    private String mText;

    public TextPart(String text) {
        mText = text;
    }

    @Override
    public byte[] getData(Context context) {
        // Null or empty text gives an empty array rather than null. Any other text is encoded
        // through MmsUtil.toUTF8Bytes.
        byte[] data = new byte[0];
        if (!StringsUtil.isNullOrEmpty(mText)) {
            data = MmsUtil.toUTF8Bytes(mText);
        }
        return data;
    }

    public String getText() {
        return mText;
    }
}
