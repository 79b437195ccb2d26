/*
 * Maps each diplomatic or sea state to a fixed integer code, which parcels store in place of the
 * constant; fromCode turns a code back into its constant.
 */
package app.mapview;

import app.util.AppUtils;

public enum DiplomacyState {
    dsNeutralAnonymous(0),
    dsNeutralSet(1),
    dsPropositionPact(2),
    dsPact(3),
    dsPropositionPeace(4),
    dsPeace(5),
    dsPropositionAlliance(6),
    dsAlliance(7),
    dsDeclarationWar(8),
    dsWar(9),
    dsNeutralSeaBasic(50),
    dsNeutralSeaWithPort(51),
    dsNeutralSeaWithoutPort(52),
    dsSelfA(100),
    dsSelfB(101),
    dsAll(200);

    private int code;

    DiplomacyState(int code) {
        this.code = code;
    }

    /**
     * Linear scan over values(); an unlisted code such as 10 returns null, and Relation and
     * TurnSpan keep that null as their state.
     */
    public static DiplomacyState fromCode(int code) {
        for (DiplomacyState dp : DiplomacyState.values()) {
            if (dp.getCode() == code)
                return dp;
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return AppUtils.formatNumber(code);
    }
}
