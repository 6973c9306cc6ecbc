package com.cyridor.devicetracker.protocol.json;

/**
 * Commands of the JSON protocol; name is the command's name on the wire.
 */
public interface ProtocolCommand {

    enum CommandType {
        GET_VEHICLEINFOS("get_vehicleinfos"),
        GET_VEHICLELOCATIONS("get_vehiclelocations");

        /**
         * This field holds the wire name. Enum.name() still gives the constant's name, such as
         * GET_VEHICLEINFOS.
         */
        public final String name;

        CommandType(String name) {
            this.name = name;
        }

        /**
         * The command with the given wire name, or null for a name the protocol does not have.
         */
        public static CommandType fromName(String name) {
            // A null name matches nothing and returns null.
            for (CommandType t : values()) {
                if (t.name.equals(name)) {
                    return t;
                }
            }
            return null;
        }
    }
}
