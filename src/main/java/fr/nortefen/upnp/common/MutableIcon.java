/*
 * Holds the fixed properties of one device icon: MIME type, pixel size, depth and URL, set once by
 * the constructor and exposed through read-only getters.
 */
package fr.nortefen.upnp.common;

import fr.nortefen.network.http.HTTP;
import fr.nortefen.upnp.Icon;

public class MutableIcon implements Icon {

    private String 		_mimeType;
    private int			_width;
    private int			_height;
    private int			_depth;
    private String		_url;
	
    public MutableIcon(String mimeType, String url, int width, int height, int depth) {
	_mimeType = mimeType;
	// The URL is stored in relative form, as produced by HTTP.toRelativeURL.
	_url = HTTP.toRelativeURL(url);
	_width = width;
	_height = height;
	_depth = depth;
    }
	
    public String getMimeType() {
	return _mimeType;
    }
	
    public int getWidth() {
	return _width;
    }
	
    public int getHeight() {
	return _height;
    }
	
    public int getDepth() {
	return _depth;
    }
	
    public String getRelativeURL() {
	return _url;
    }
}
