package org.lorneren.cm2.gui.dialogs;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * This Class be used to limit the length of a Document.
 * Useful for Forcing Program's to Limit the number of
 * Characters the user can enter in a field.
 */
public class LimitedDocument extends PlainDocument 
{
  private static final long serialVersionUID = 1L;

  /** Defines the maximum number of characters allowed. */
  private final int limit;
  /** Handle on JTextComponent */
  private final JTextComponent c;
  
  /**
   * @param component the text component using this document
	 * @param i maximum number of characters allowed
   */
  public LimitedDocument(JTextComponent component, int i)
  {
        // The component should be the one this document is set on, since the limit is measured
        // against its text.
        c       = component;
        limit   = i;
	}
  
  /**
   * PlainDocument.Insertstring() Wrapper, converts the input to upper case
   * @param offset
	 * @param str
	 * @param attributes
   */
  public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException 
	//parametry  przesuniecie , ciag znakow, styl znakow)
  {
        // Input is always stored in upper case.
        String capped   = str.toUpperCase();
        
        // The whole current text plus the new piece must fit the limit wherever it is inserted. An
        // insert that is too long is dropped entirely rather than cut short.
        if ( new StringBuilder(String.valueOf(c.getText())).append(capped).toString().length() > limit )return;
        super.insertString(offset,capped, attributes);
  }
}
