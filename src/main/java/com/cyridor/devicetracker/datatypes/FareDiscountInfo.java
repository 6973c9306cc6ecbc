/*
 * Wraps a FareDiscount that is read and written through CommonJSONMapper, and derives fractions
 * and money shares from its driver and company values, each divided by 1000. The field starts as a
 * fresh FareDiscount, so the getters can be called before any fromJson.
 */
package com.cyridor.devicetracker.datatypes;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.job.fare.FareDiscount;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FareDiscountInfo implements JsonConvertible {
	private FareDiscount discount = new FareDiscount();

	public FareDiscountInfo() {
	}

	public FareDiscountInfo(JSONObject json) throws JSONException {
		fromJson(json);
	}

	@Override
	public void fromJson(JSONObject json) throws JSONException {
		// On a mapping failure the previous discount is kept unchanged and JSONException is thrown.
		try {
			discount = CommonJSONMapper.get().readValue(json.toString(),
					FareDiscount.class);
		} catch (IOException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public FareDiscount.ApplyStage getApplyStage() {
		return discount.apply;
	}

	/**
	 * With driver 50 and company 25 this gives (50 + 25) / 1000 = 0.075.
	 */
	public float getTotalPercent() {
		return (discount.driver + discount.company) / 1000.0f;
	}

	public float companyShareOf(float total) {
		return total * discount.company / 1000.0f;
	}

	public float getCompanyPercent() {
		return discount.company / 1000.0f;
	}

	public float driverShareOf(float total) {
		return total * discount.driver / 1000.0f;
	}

	public float getDriverPercent() {
		return discount.driver / 1000.0f;
	}

	/**
	 * Equals companyShareOf plus driverShareOf up to float rounding; for total 200 with driver 50
	 * and company 25 it gives 200 * 75 / 1000 = 15.0.
	 */
	public float totalShareOf(float total) {
		return total * (discount.driver + discount.company) / 1000.0f;
	}

	public boolean hasDiscount() {
		return discount.driver != 0 || discount.company != 0;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		try {
			return new JSONObject(CommonJSONMapper.get().writeValueAsString(discount));
		} catch (IOException e) {
			// A serialization failure yields an empty object instead of an exception.
			return new JSONObject();
		}
	}
}
