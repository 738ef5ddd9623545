/*
 * Command "GetChallenge"; the reply is parsed into TseGetChallengeResponse so the challenge string
 * can be read.
 */
package de.mibetix.tse;

public class TseGetChallengeFunction extends TseFunction {
	public TseGetChallengeFunction(TseInput input) {
		super("GetChallenge", input, TseGetChallengeResponse.class.getName());
	}
}
