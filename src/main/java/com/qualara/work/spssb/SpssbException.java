package com.qualara.work.spssb;

import com.qualara.language.I18nText;
import com.qualara.language.StringWorksBase;

import java.text.MessageFormat;
import java.util.Locale;

public class SpssbException extends Exception {

  /**
   * Stays null unless a translating constructor or setLocalizedMessage sets it.
   */
  private String ivLocalizedMessage;

  /**
   * Constructor for SpssbException
   * @param message message
   * @param e cause
   */
  public SpssbException(String message, Throwable e) {
    super(message, e);
  }

  /**
   * Constructor for SpssbException
   * @param e cause
   */
  public SpssbException(Throwable e) {
    super(e);
   }

  /**
   * Constructor for SpssbException
   * @param message message
   */
  public SpssbException(String message) {
    super(message);
    }
  
  /**
	 * Constructor for exceptions
	 * @param message message
	 * @param translatedMessageKey key of message to be translated in the user
	 *        language
	 * @param locale user language
	 * @param e cause of the exception
	 * @param translationParameters parameters for the translation 
	 */
	public SpssbException(String message, String translatedMessageKey, Locale locale,
      Throwable e, Object[] translationParameters) {
		super(message, e);
    I18nText i18n = StringWorksBase.getI18nText(locale);
		ivLocalizedMessage = MessageFormat.format(i18n.get(translatedMessageKey), translationParameters);
	}
  
  /**
   * Constructor for exceptions
   * @param message message
   * @param translatedMessageKey key of message to be translated in the user
   *        language
   * @param locale user language
   * @param translationParameters parameters for the translation 
   */
  public SpssbException(String message, String translatedMessageKey, Locale locale,
      Object[] translationParameters) {
    super(message);
    I18nText i18n = StringWorksBase.getI18nText(locale);
    ivLocalizedMessage = MessageFormat.format(i18n.get(translatedMessageKey), translationParameters);
  }

  /**
   * Returns the translated text, or the message when there is none.
   */
  @Override
  public String getLocalizedMessage() {
    return ivLocalizedMessage != null ? ivLocalizedMessage : super.getLocalizedMessage();
  }

  public void setLocalizedMessage(String translatedMessage) {
    ivLocalizedMessage = translatedMessage;
  }

}
