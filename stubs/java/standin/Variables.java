/*
 * Stand-in for the budget system's variables COM object (Windows only): name/value pairs kept in
 * the order they were set. See README, "Stand-ins".
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import com4j.Com4jObject;

import ru.lanrivex.budget.com.ablvariables.IVariables;

public class Variables implements IVariables {
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	@Override
	public synchronized int count() {
		return names.size();
	}

	@Override
	public synchronized String names(int index) {
		return names.get(index);
	}

	@Override
	public synchronized Object indexValues(int index) {
		return values.get(index);
	}

	@Override
	public synchronized Com4jObject objects(int index) {
		return (Com4jObject) values.get(index);
	}

	@Override
	public synchronized void values(String name, Object value) {
		int index = names.indexOf(name);
		if (index < 0) {
			names.add(name);
			values.add(value);
		} else {
			values.set(index, value);
		}
	}

	/**
	 * The value of the named variable, or null.
	 */
	synchronized Object get(String name) {
		int index = names.indexOf(name);
		return index < 0 ? null : values.get(index);
	}

	@Override
	public <T extends Com4jObject> T queryInterface(Class<T> comInterface) {
		return comInterface.isInstance(this) ? comInterface.cast(this) : null;
	}

	@Override
	public void dispose() {
		// nothing is held outside the JVM
	}
}
