package com.cyridor.app.payment.util;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Card brands and how a card number tells them apart.
 */
public class CardTypes {

    public enum CardType {
        /**
         * The prefixes do not overlap, so the set's iteration order never changes which type
         * fromNumber returns.
         */
        Visa("4"), MasterCard("5[1-5]|2[2-7]"), AmericanExpress("3[47]"), Discover("6(011|5|4[4-9])"), JCB("35"), DinersClub("3(0[0-5]|[68])");

        private final Pattern prefix;

        CardType(String prefix) {
            // The pattern is anchored at the start, so "378282" is AmericanExpress, while a 37
            // later in a number matches nothing.
            this.prefix = Pattern.compile("^(" + prefix + ")");
        }

        /**
         * The type among the given ones whose number prefix the card number has, or null when
         * none of them matches.
         */
        public static CardType fromNumber(String number, Set<CardType> types) {
            if (number != null) {
                for (CardType type : types) {
                    if (type.prefix.matcher(number).find()) {
                        return type;
                    }
                }
            }
            return null;
        }

        /**
         * This behaves the same as fromNumber.
         */
        public static CardType fromCardNumber(String number, Set<CardType> types) {
            return fromNumber(number, types);
        }
    }
}
