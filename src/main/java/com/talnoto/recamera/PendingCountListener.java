/*
 * Receives the number of photos still waiting to be saved, from both save tasks.
 */
package com.talnoto.recamera;

interface PendingCountListener {
	void	onPendingCountChanged(int newCount);
}
