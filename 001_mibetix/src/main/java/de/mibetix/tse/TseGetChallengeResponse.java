/*
 * GetChallenge reply; getOutput carries the challenge next to the result.
 */
package de.mibetix.tse;

public class TseGetChallengeResponse extends TseResponse {
	private TseGetChallengeOutput output;

	public TseGetChallengeOutput getOutput() {
		return output;
	}
}
