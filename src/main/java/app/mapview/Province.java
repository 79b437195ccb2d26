package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable province that keeps resources and lists of deals, units, buildings, relations and
 * routes.
 */
public class Province implements Parcelable {
    private ArrayList deals;
    private ArrayList units;
    private ArrayList buildings;
    private ArrayList relations;
    private ArrayList routes;
    private Country owner;
    private long sequence;
    private int troops;
    private int gold;
    private int food;
    private int wood;
    private int stone;
    private int grain;
    private int wool;
    private int fuel;
    private int coal;

    /**
     * gold and food start at zero; grain, wool, fuel and coal are set to zero explicitly.
     */
    public Province(Country owner, int troops, int wood, int stone) {
        deals = new ArrayList();
        units = new ArrayList();
        buildings = new ArrayList();
        relations = new ArrayList();
        routes = new ArrayList();
        this.owner = owner;
        this.sequence = 0;
        this.troops = troops;
        this.wood = wood;
        this.stone = stone;
        this.grain = 0;
        this.wool = 0;
        this.fuel = 0;
        this.coal = 0;
    }

    /**
     * Lists are created before reading, so they stay non-null even if a read fails.
     */
    private Province(Parcel in) {
        deals = new ArrayList();
        units = new ArrayList();
        buildings = new ArrayList();
        relations = new ArrayList();
        routes = new ArrayList();
        try {
            this.owner = (Country)in.readParcelable(Country.class.getClassLoader());
            this.sequence = in.readLong();
            this.troops = in.readInt();
            this.gold = in.readInt();
            this.food = in.readInt();

            // List order deals, units, buildings, relations must match writeToParcel; routes,
            // grain, wool, fuel and coal are not parcelled and come back empty or zero.
            in.readTypedList(deals, Deal.CREATOR);

            in.readTypedList(units, MoveOrder.CREATOR);
            in.readTypedList(buildings, Building.CREATOR);
            in.readTypedList(relations, Relation.CREATOR);
            this.wood = in.readInt();
            this.stone = in.readInt();
        }
        catch (Exception ex) {}
    }

    public void setTroops(int troops) {
        this.troops = troops;
    }

    public void setFood(int food) {
        this.food = food;
    }

    public void setGold(int gold) {
        this.gold = gold;
    }

    /**
     * Returns 0 both when funds are short (food is unchanged) and when the balance reaches exactly
     * zero, so callers cannot tell those cases apart. For example, with 5 food, spendFood(5) and
     * spendFood(6) both return 0.
     */
    public int spendFood(int amount) {
        if (amount > this.getFood())
            return 0;
        this.setFood(getFood() - amount);
        return getFood();
    }

    /**
     * Same rule as spendFood: returns 0 without changing gold when amount is greater than gold.
     */
    public int spendGold(int amount) {
        if (amount > this.getGold())
        {
            return 0;
        }
        this.setGold(getGold() - amount);
        return getGold();
    }

    /**
     * One relation per owner: the new relation is dropped if any stored relation's owner has the
     * same createdAt.
     */
    public void addRelation(Relation relation) {
        for (int i = 0; i < relations.size(); i++) {
            Relation r = (Relation)relations.get(i);
            if (r.getProvince().getOwner().getCreatedAt() == relation.getProvince().getOwner().getCreatedAt())
                return; //relation exists
        }
        this.relations.add(relation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void addRoute(int origin, int destination) {
        this.routes.add(new Route(origin, destination));
    }

    public void addUnit(MoveOrder moveOrder) {
        units.add(moveOrder);
    }

    /**
     * Each deal gets the next sequence number, starting at 1; sequence is parcelled, so numbering
     * continues after a round trip.
     */
    public void addDeal(Deal deal) {
        sequence++;
        deal.setSequence(sequence);

        deals.add(deal);
    }

    /**
     * Only deals with exactly two states count, read as origin then destination, and matched by
     * owner equality.
     */
    public boolean hasDeal(TerritoryState fromState, TerritoryState toState) {
        boolean result = false;
        for (int i = 0; i < deals.size(); i++) {
            Deal deal = (Deal)deals.get(i);

            if (deal.getStates().size() == 2) {
                TerritoryState o = (TerritoryState) deal.getStates().get(0);
                TerritoryState d = (TerritoryState) deal.getStates().get(1);

                if ((o.getCountryId() == fromState.getCountryId()) && (d.getCountryId() == toState.getCountryId())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public int getGrain() {
        return grain;
    }

    public int getFuel() {
        return fuel;
    }

    public int getWool() {
        return wool;
    }

    public int getCoal() {
        return coal;
    }

    public Country getOwner() {
        return owner;
    }

    public int getTroops() {
        return troops;
    }

    public int getFood() {
        return food;
    }

    public int getGold() {
        return gold;
    }

    public ArrayList getBuildings() {
        return buildings;
    }

    public ArrayList getUnits() {
        return units;
    }

    public ArrayList getDeals() {
        return deals;
    }

    /**
     * Difference between the origins of the last two routes added, for example 12 - 7 = 5; returns
     * 0 with fewer than two routes.
     */
    public int getRouteGap() {
        int result = 0;
        if (this.routes.size() > 1) {
            Route r1 = (Route)this.routes.get(this.routes.size() - 1);
            Route r2 = (Route)this.routes.get(this.routes.size() - 2);
            result = r1.getOrigin() - r2.getOrigin();
        }
        return result;
    }

    @Override
    public String toString() {
        return this.owner.getName() + "/" + this.wood + ">" + this.stone + "/" + this.gold + ">" + this.food;
    }

    public void setGrain(int grain) {
        this.grain = grain;
    }

    public void setFuel(int fuel) {
        this.fuel = fuel;
    }

    public void setWool(int wool) {
        this.wool = wool;
    }

    public void setCoal(int coal) {
        this.coal = coal;
    }

    public void setStone(int stone) {
        this.stone = stone;
    }

    public void setWood(int wood) {
        this.wood = wood;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Exceptions are swallowed, so a failure leaves a truncated parcel that the reader cannot
        // fully rebuild.
        try {
            dest.writeParcelable(owner, flags);
            dest.writeLong(sequence);
            dest.writeInt(troops);
            dest.writeInt(gold);
            dest.writeInt(food);

            dest.writeTypedList(deals);

            dest.writeTypedList(units);
            dest.writeTypedList(buildings);
            dest.writeTypedList(relations);
            dest.writeInt(wood);
            dest.writeInt(stone);
        }
        catch (Exception ex) {}
    }

    public static final Creator<Province> CREATOR = new Creator<Province>() {
        @Override
        public Province createFromParcel(Parcel source) {
            return new Province(source);
        }

        @Override
        public Province[] newArray(int i) {
            return new Province[i];
        }
    };
}
