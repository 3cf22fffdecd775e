// Stand-in for Simulated: a one-fluid tank with plain fields and static insert/extract rules, written from this project's calls; not the real API.
package dev.simulated_team.simulated.multiloader.tanks;

public class SingleTank {
    public CFluidType type;
    public long amount;
    public final long capacity;

    public SingleTank(long capacity) {
        this.capacity = capacity;
    }

    /** How much of the fluid the tank takes: none of another fluid, else up to its free space. */
    public static long calculateInsert(SingleTank tank, CFluidType type, long amount) {
        if (type == null || type.isBlank() || amount <= 0) {
            return 0;
        }
        if (tank.amount > 0 && tank.type != null && !tank.type.isBlank() && !tank.type.equals(type)) {
            return 0;
        }
        return Math.min(amount, Math.max(0, tank.capacity - tank.amount));
    }

    public static void applyInsert(SingleTank tank, CFluidType type, long amount) {
        tank.type = type;
        tank.amount += amount;
    }

    /** How much of the fluid can be taken out: none of another fluid, else up to what is held. */
    public static long calculateExtract(SingleTank tank, CFluidType type, long amount) {
        if (tank.amount <= 0 || tank.type == null || !tank.type.equals(type) || amount <= 0) {
            return 0;
        }
        return Math.min(amount, tank.amount);
    }

    public static void applyExtract(SingleTank tank, long amount) {
        tank.amount -= amount;
        if (tank.amount <= 0) {
            tank.amount = 0;
            tank.type = CFluidType.EMPTY;
        }
    }
}
