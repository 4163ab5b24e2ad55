/*
 * Extends a file-backed data source with two settable strings, an attachment name and a token,
 * which callers store and read back. Reading the file content is left to FileDataSource.
 */
package scanserver.clientapi;

import java.io.File;

import javax.activation.FileDataSource;

public class FileAttachmentDataSource extends FileDataSource {

	private String attachmentName;
	protected String token;

	public FileAttachmentDataSource(File file) {
		super(file);
	}

	public FileAttachmentDataSource(String name) {
		super(name);
	}


	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	public String getAttachmentName() {
		return attachmentName;
	}


	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
