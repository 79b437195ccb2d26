package app.mapview;

/**
 * The amount that a country holds in a region it does not own.
 */
public class CountryShare {
    private long countryId;
    private int amount;

    /**
     * Both values are fixed once built. amount is kept as given, with no check of its sign.
     */
    public CountryShare(long countryId, int amount) {
        this.countryId = countryId;
        this.amount = amount;
    }

    public long getCountryId() {
        return countryId;
    }

    public int getAmount() {
        return amount;
    }
}
