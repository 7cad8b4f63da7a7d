package quameza.pdvs_.testing;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

/**
 * NFC cards for tests, as the NFC host hands them to an activity: an ISO-DEP + NDEF tag whose id
 * reads (little-endian, as the app reads it) as the given card number, backed by a fake tag
 * service that keeps the NDEF message written to it.
 */
public final class NfcTags {
    private NfcTags() {
    }

    public static final class Card {
        public final Tag tag;
        NdefMessage message;

        Card(Tag tag, NdefMessage message) {
            this.tag = tag;
            this.message = message;
        }

        /** The text of the first record on the card, or null when nothing is written. */
        public String content() {
            return message == null ? null : new String(message.getRecords()[0].getPayload(), StandardCharsets.UTF_8);
        }

        /** The intent the NFC host delivers when this card is tapped. */
        public Intent tap() {
            return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        }
    }

    public static Card card(long number, String content) {
        byte[] id = new byte[4];
        for (int i = 0; i < 4; i++) id[i] = (byte) (number >> (8 * i));
        NdefMessage message = content == null ? null
                : new NdefMessage(NdefRecord.createMime("text/plain", content.getBytes(StandardCharsets.UTF_8)));
        Card[] holder = new Card[1];
        int[] techs = {TagTechnology.ISO_DEP, TagTechnology.NDEF};
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "ndefRead": return holder[0].message;
                        case "ndefWrite": holder[0].message = (NdefMessage) args[1]; return 0;
                        case "getTechList": return techs;
                        case "isNdef": case "isPresent": case "ndefIsWritable": case "isTagUpToDate": return true;
                        case "canMakeReadOnly": case "getExtendedLengthApdusSupported": return false;
                        case "getMaxTransceiveLength": return 253;
                        case "asBinder": case "rediscover": case "transceive": return null;
                        case "resetTimeouts": return null;
                        default: return 0;
                    }
                });
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", new byte[0]);
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4);
        Tag tag = new Tag(id, techs, new Bundle[]{isoDep, ndef}, 1, 1L, service);
        // Robolectric's ShadowBasicTagTechnology.connect() only sets a flag: the tag is marked
        // connected to NDEF here, as the NFC service marks it on connect, so NDEF reads and writes pass.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        holder[0] = new Card(tag, message);
        return holder[0];
    }
}
