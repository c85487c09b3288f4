/* Stand-in for the Landi mPOS reader SDK (com.landicorp.android.mpos.reader): the end of a chip (PBOC) transaction. */
package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.StartPBOCResult;

public interface PBOCStartListener {
	void onError(int code, String message);
	void onPBOCStartSuccess(StartPBOCResult result);
}
