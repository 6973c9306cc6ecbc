/*
 * Round-trips the tracker data types through org.json, binary streams and a deflate stream, and
 * checks which JSON keys each constructor requires. The OFFER text uses single quotes, which
 * org.json accepts, and it is parsed afresh for each case so that removed keys do not leak between
 * cases. assertThrows runs a Reading lambda and passes only when a JSONException comes out. A
 * closing test covers fare discount shares and JsonUtils mapping with Jettison objects.
 */
package com.cyridor.devicetracker.datatypes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyridor.common.job.JobOffer;
import com.cyridor.common.json.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class DataTypesJsonTest {

    /**
     * Times here are in seconds. JobOffer holds milliseconds, as ts_pickup 1500 becoming 1500000
     * shows, and it writes seconds back out.
     */
    static final String OFFER = "{'offerid':42,'offertype':1,'sub_type':3,'ts_pickup':1500,'expires':99,"
            + "'status_flags':5,'info':'door 2','src':7,'client':{'id':9,'name':'Ann','phone':'555'},"
            + "'route':{'points':[{'lat':59.3,'lon':18.0},{'lat':59.4,'lon':18.1}],'duration':600,"
            + "'from':'A st','to':'B st'},'extra':{'luggage':2,'pet':true}}";

    @Test
    public void jobOfferReadsAndWritesItsParts() throws Exception {
        JobOffer offer = new JobOffer(new JSONObject(OFFER));
        assertEquals(42, offer.offerId);
        assertEquals(1500000L, offer.pickupTime);
        assertEquals(9, offer.client.id);
        assertEquals(2, offer.route.pointCount);
        assertEquals(600, offer.route.duration);
        assertTrue(offer.hasStatusFlag(StatusFlags.STATUS_ACTIVE | StatusFlags.STATUS_DONE));
        assertFalse(offer.hasStatusFlag(StatusFlags.STATUS_PENDING));

        JobOffer back = new JobOffer(offer.toJSON());
        assertEquals(1500, offer.toJSON().getLong(JobOffer.KEY_PICKUP_TIME));
        assertEquals("Ann", back.client.name);
        assertEquals("B st", back.route.toAddress);
        assertEquals(18.1, back.route.points.get(1).lon, 0);
        assertEquals(2, offer.toJSON().getJSONObject(JobOffer.KEY_EXTRA).getInt("luggage"));
        assertEquals(true, back.extra.getValues().get("pet"));
        assertEquals(7, back.source);

        // Both values exceed int range, and 3000000000000 ms is written as 3000000000 s, so the
        // round trip shows they travel as longs.
        offer.offerId = 4100000123L;
        offer.pickupTime = 3000000000000L;
        back = new JobOffer(offer.toJSON());
        assertEquals(4100000123L, back.offerId);
        assertEquals(3000000000000L, back.pickupTime);
    }

    @Test
    public void missingRequiredKeysThrow() throws Exception {
        // Each of these four keys is required; extra is optional and becomes an empty map when
        // absent.
        for (String key : new String[] {"offerid", "route", "client", "expires"}) {
            JSONObject obj = new JSONObject(OFFER);
            obj.remove(key);
            assertThrows(() -> new JobOffer(obj));
        }
        JSONObject noExtra = new JSONObject(OFFER);
        noExtra.remove("extra");
        assertTrue(new JobOffer(noExtra).extra.getValues().isEmpty());
        // Each of these objects lacks a key that the round-trip test below supplies, such as salt,
        // first_name or callsign.
        assertThrows(() -> new Credentials(new JSONObject("{'id':1,'cid':2,'uid':3,'roles':1}")));
        assertThrows(() -> new UserProfile(new JSONObject("{'id':1,'cid':2,'username':'u'}")));
        assertThrows(() -> new VehicleInfo(new JSONObject("{'cid':1,'vid':2,'tags':{}}")));
        assertThrows(() -> new IdToken(new JSONObject("{'id':1}")));
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable would not allow.
     */
    interface Reading {
        void run() throws Exception;
    }

    /**
     * Any exception other than JSONException escapes and fails the test, and a read that succeeds
     * fails through fail.
     */
    static void assertThrows(Reading r) throws Exception {
        try {
            r.run();
            fail("expected a JSONException");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void credentialsTokenProfileAndVehicleRoundTrip() throws Exception {
        Credentials c = new Credentials(1, 2, 3, new byte[] {0, -1, 7, 42}, Credentials.ROLE_PRIMARY);
        JSONObject cj = c.toJson();
        // The salt travels as Base64 text and decodes back to the same four bytes.
        assertEquals("AP8HKg==", cj.getString(Credentials.SALT_KEY));
        assertArrayEquals(c.salt, new Credentials(cj).salt);

        // 9007199254740993 is 2^53 + 1, which a double cannot hold, so an equal value after the
        // round trip shows the token stays a long.
        IdToken t = new IdToken(new IdToken(5, 9007199254740993L).toJson());
        assertEquals(9007199254740993L, t.tokenValue);

        UserProfile p = new UserProfile(new JSONObject("{'id':1,'cid':2,'username':'u','first_name':'Ann',"
                + "'last_name':'Lee','phone_number':'1'}"));
        // The short name is the first name plus the last name's initial and a period, and a
        // missing avatar reads as the empty string.
        assertEquals("Ann L.", new UserProfile(p.toJson()).getShortName());
        assertEquals("", p.avatar);

        VehicleInfo v = new VehicleInfo(new JSONObject("{'cid':4,'vid':8,'callsign':'T8','tags':{'pidx':3},"
                + "'driver':{'id':11,'name':'Bo'}}"));
        assertEquals(8, v.number);
        VehicleInfo back = new VehicleInfo(v.toJson());
        assertEquals("Bo", back.driver.name);
        assertEquals(3, back.getPositionIndex());
        // Without a driver key, the driver is null rather than an empty object.
        assertNull(new VehicleInfo(new JSONObject("{'cid':4,'vid':8,'callsign':'T8','tags':{}}")).driver);
        // packId joins two parts that getHighPart and getLowPart split back out: 2 high and 5 low.
        assertEquals(5, VehicleInfo.getLowPart(VehicleInfo.packId(2, 5)));
        assertEquals(2, VehicleInfo.getHighPart(VehicleInfo.packId(2, 5)));
    }

    @Test
    public void trackPointBinaryJsonAndCompressed() throws Exception {
        TrackPoint p = new TrackPoint();
        // The array order is device id, timestamp in seconds, latitude and longitude in
        // micro-degrees, bearing, speed and a last field. The timestamp comes back as 1500000 ms.
        p.fromJsonArray(new JSONArray("[7,1500,59329300,18068600,270,12,5]"));
        p.setPayload(new byte[] {1, 2, 3});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        p.writeTo(new DataOutputStream(bytes));
        TrackPoint q = new TrackPoint();
        q.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1500000L, q.timestamp);
        assertEquals(18068600, q.position.lon);
        // The bearing is allowed 1.5 degrees of drift through the binary form, while the speed is
        // allowed only 0.001.
        assertEquals(270, q.getBearing(), 1.5);
        assertEquals(12, q.getSpeed(), 0.001);
        assertArrayEquals(new byte[] {1, 2, 3}, q.getPayload());
        assertEquals(q.toJsonArray().toString(), p.toJsonArray().toString());
        assertEquals(59329300, p.toJson().getInt("lat"));
        // Degrees round to the nearest micro-degree for both signs.
        assertEquals(-43172900, new MicroLatLng(-43.1729, -22.9068).lon);
        assertEquals(-22906800, MicroLatLng.degreesToMicro(-22.9068));

        // The compressed form holds the device id, the millisecond timestamp and the given extra
        // bytes, then ends, as the final read of -1 confirms.
        DataInputStream in = new DataInputStream(new InflaterInputStream(
                new ByteArrayInputStream(p.toCompressedBytes(new byte[] {9}))));
        assertEquals(7, in.readInt());
        assertEquals(1500000L, in.readLong());
        assertEquals(9, in.readByte());
        assertEquals(-1, in.read());

        // A payload over 4096 bytes is left out, and the record after it still reads.
        bytes.reset();
        // 5000 bytes is past the 4096 limit. The second record reuses p with a one-byte payload to
        // show the stream stays aligned.
        p.setPayload(new byte[5000]);
        p.writeTo(new DataOutputStream(bytes));
        p.setPayload(new byte[] {4});
        p.writeTo(new DataOutputStream(bytes));
        DataInputStream records = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        q.readFrom(records);
        assertNull(q.getPayload());
        q.readFrom(records);
        assertEquals(7, q.deviceId);
        assertArrayEquals(new byte[] {4}, q.getPayload());
    }

    @Test
    public void fareDiscountSharesAndJsonUtils() throws Exception {
        FareDiscountInfo d = new FareDiscountInfo(new JSONObject("{'driver':50,'company':30,'apply':'total'}"));
        // Shares are given in thousandths: driver 50 plus company 30 is 0.08 of the fare, and the
        // company's 30 thousandths of 100 is 3.
        assertEquals(0.08f, d.getTotalPercent(), 1e-6);
        assertEquals(3f, d.companyShareOf(100), 1e-5);
        assertEquals("total", new FareDiscountInfo(d.toJSON()).getApplyStage().name());
        assertTrue(d.hasDiscount());
        try {
            // A failed read keeps the earlier driver share of 0.05, as the check after the catch
            // shows.
            d.fromJson(new JSONObject("{'driver':'x'}"));
            fail("a discount the mapper cannot read");
        } catch (JSONException expected) {
        }
        assertEquals(0.05f, d.getDriverPercent(), 1e-6);

        org.codehaus.jettison.json.JSONObject j = new org.codehaus.jettison.json.JSONObject("{\"driver\":7,\"other\":1}");
        // JsonUtils maps Jettison objects onto FareDiscount and ignores the unknown other key;
        // unparsable text gives null.
        assertEquals(7, JsonUtils.fromJson(j, com.cyridor.common.data.job.fare.FareDiscount.class).driver);
        assertNull(JsonUtils.fromString("{not json", com.cyridor.common.data.job.fare.FareDiscount.class));
        assertEquals(30, JsonUtils.toJsonObject(JsonUtils.fromString("{\"company\":30}",
                com.cyridor.common.data.job.fare.FareDiscount.class)).getInt("company"));
    }
}
