/*
 * Copies the weights and values of a WeightedList into parallel arrays, so a random pick is a
 * single linear scan.
 */
package selnenor.vault.core.util;

import selnenor.vault.core.random.RandomSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class FastWeightedList<T> {

	private double totalWeight = 0;
	private double[] weights;
	private List<T> values;

	public FastWeightedList(WeightedList<T> original) {
		int size = original.size();
		this.weights = new double[size];
		this.values = new ArrayList<>(size);
		int index = 0;

		for(Map.Entry<T, Double> entry : original.entrySet()) {
			// Negative weights are clamped to 0, so such entries are never chosen and do not lower
			// the total.
			double weight = Math.max(entry.getValue(), 0);
			this.totalWeight += weight;
			weights[index] = weight;
			values.add(entry.getKey());
			index++;
		}
	}

	public Optional<T> getRandom(RandomSource random) {
		if(this.totalWeight <= 0)
			return Optional.empty();

		// Picks a point in [0, total) and subtracts weights until the point falls inside one. For
		// example, with weights 2, 0, 3 and a target of 3.4, index 0 leaves 1.4, the zero weight
		// is skipped, and index 2 is returned.
		double target = random.nextDouble() * this.totalWeight;

		for(int i = 0; i < this.weights.length; i++) {
			if (target < weights[i])
				return Optional.ofNullable(values.get(i));
			target -= weights[i];
		}

		return Optional.empty();
	}

}
