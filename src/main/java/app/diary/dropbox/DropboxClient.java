/*
 * Builds a Dropbox API v2 client that authorizes requests with the given access token, using a
 * fixed client identifier and the en_US locale.
 */
package app.diary.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClient {

	public static DbxClientV2 getClient(String ACCESS_TOKEN) {
        // Create Dropbox client
        String clientIdentifier = "dropbox/PrivateDiary";
		DbxRequestConfig config = new DbxRequestConfig(clientIdentifier, "en_US");
       	return new DbxClientV2(config, ACCESS_TOKEN);
    }

}
