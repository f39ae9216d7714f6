/**
 * Holds one public int, rate, with no behaviour of its own.
 */
public final class TaxOffice {
    public int rate;
}
