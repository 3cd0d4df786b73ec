package core;

/**
 * A screen whose web page can close it through the JavaScript bridge.
 */
public interface CloseableView {
	void CloseView();
}
