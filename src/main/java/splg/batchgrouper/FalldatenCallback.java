package splg.batchgrouper;

import splg.data.falldaten.Falldaten;

/**
 * Receives each case as soon as a reader or parser has completed it.
 */
public interface FalldatenCallback {
	void fall(Falldaten fall);
}
