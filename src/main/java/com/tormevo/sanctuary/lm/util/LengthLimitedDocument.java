/*
 * Swing text model that silently drops any insertion which would make the text longer than
 * maxLength.
 */
package com.tormevo.sanctuary.lm.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LengthLimitedDocument extends PlainDocument {
    private int maxLength;
    
    public LengthLimitedDocument(int maxLength) {
        this.maxLength = maxLength;
    }
    
    @Override
    public void insertString(int offset, String str, AttributeSet a)
    throws BadLocationException {
          if(str == null) {
                return;
          }        
          
          // The whole string is dropped rather than truncated: with a limit of 5 and 3 characters
          // present, inserting "abc" is rejected.
          if((getLength() + str.length()) <= maxLength) {
                super.insertString(offset, str, a);
          }
    }
}
