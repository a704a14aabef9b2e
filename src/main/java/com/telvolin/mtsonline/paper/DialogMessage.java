package com.telvolin.mtsonline.paper;

import java.io.Serializable;

/**
 * One message of a Prompt, filled by MtsForm.buildMessage from a prompt's child element. The
 * element text is kept in content and read back through getMessage.
 */
public class DialogMessage implements Serializable {
	String type;
	String content;
	String okButtonText;
	String cancelButtonText;
	String defaultButton;

	public String getType() {
		return type;
	}

	public String getMessage() {
		return content;
	}

	public String getOkButtonText() {
		return okButtonText;
	}

	public String getCancelButtonText() {
		return cancelButtonText;
	}

	public String getDefaultButton() {
		return defaultButton;
	}
}
