package de.mibetix.tse;

/**
 * Base of the command inputs. A command without parameters sends an empty input object.
 */
public class TseInput {
}
