package phdl;

/**
 * STAND-IN for the outside licensing SDK's event kinds, as the licence code names them.
 */
public class Phdl {

    public enum EventType {
        UNDEFINED, LEGAL, EVALUATION, UNLICENSED
    }
}
