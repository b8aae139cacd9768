// Stand-in for Create's KineticNetwork (host not served): the members' applied stress and the
// sources' added capacity, each times the absolute speed, handed to every member.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.LinkedHashMap;
import java.util.Map;

public class KineticNetwork {
    /** Source → capacity per unit of speed. */
    public final Map<KineticBlockEntity, Float> sources = new LinkedHashMap<>();
    /** Member → stress per unit of speed (sources are members too). */
    public final Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();
    private float currentStress;
    private float currentCapacity;

    public void updateStressFor(KineticBlockEntity blockEntity, float stress) {
        members.put(blockEntity, stress);
        sync();
    }

    public void remove(KineticBlockEntity blockEntity) {
        members.remove(blockEntity);
        sources.remove(blockEntity);
        sync();
    }

    public float calculateStress() {
        float total = 0.0F;
        for (Map.Entry<KineticBlockEntity, Float> entry : members.entrySet()) {
            total += entry.getValue() * Math.abs(entry.getKey().getTheoreticalSpeed());
        }
        return total;
    }

    public float calculateCapacity() {
        float total = 0.0F;
        for (Map.Entry<KineticBlockEntity, Float> entry : sources.entrySet()) {
            total += entry.getValue() * Math.abs(entry.getKey().getGeneratedSpeed());
        }
        return total;
    }

    /** Recomputes stress and capacity and tells every member. */
    public void sync() {
        currentStress = calculateStress();
        currentCapacity = calculateCapacity();
        for (KineticBlockEntity member : members.keySet()) {
            member.updateFromNetwork(currentCapacity, currentStress, getSize());
        }
    }

    public int getSize() {
        return members.size();
    }
}
