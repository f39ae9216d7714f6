public final class Pricing {
    public final int priceOf(Goods goods) {
        return goods.price;
    }

    // what a good earns its owner each period, in tens
    public final int incomeOf(Goods goods) {
        // Truncates toward zero: price 250 with 15 points gives 37.
        return goods.price * goods.points / 100;
    }
}
