/*
 * Fetches an RSA public key as a modulus and exponent, builds the key with RSAUtils and hands it
 * to encryptReq, where a subclass sends its encrypted request.
 */
package com.norriro.b2b.task;

import android.content.Context;

import com.norriro.b2b.util.RSAUtils;

import java.security.interfaces.RSAPublicKey;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PublicKeyTask extends BaseTask {

	public PublicKeyTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected Req getRequest() {
		return new Req("https://www.shop.example/app/system/publicKey.jhtml");
	}

	@Override
	protected void dealJsonObject(JSONObject jObj) throws JSONException {
		RSAPublicKey publicKey = RSAUtils.getPublicKey(
				jObj.getString("modulus"), jObj.getString("exponent"));
		// Runs only on a JSON object reply without "error", so a subclass's request is built only
		// after a key arrived.
		encryptReq(publicKey);
	}

	protected abstract void encryptReq(RSAPublicKey publicKey)
			throws JSONException;

}
