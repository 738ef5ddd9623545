package de.mibetix.tse;

/**
 * A TSE whose worker runs on its own thread: connect() starts run(), close() ends it.
 */
public abstract class AbstractTse implements ITse, Runnable {
}
