// Stand-in for Minecraft Forge: net.minecraftforge.common.util.EnumHelper (no registry serves it); only what this mod uses.
package net.minecraftforge.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.item.ItemArmor;
import sun.misc.Unsafe;

/**
 * Adds values to enums at run time. This stand-in makes the new value as a bare instance and fills the
 * enum's own fields, in declaration order, from the given values that fit their types; it is not added
 * to values().
 */
public class EnumHelper {
    public static <T extends Enum<?>> T addEnum(Class<T> enumType, String enumName, Object... paramValues) {
        return newValue(enumType, enumName, paramValues);
    }

    public static ItemArmor.ArmorMaterial addArmorMaterial(String name, int durability, int[] reductionAmounts,
            int enchantability) {
        return newValue(ItemArmor.ArmorMaterial.class, name, durability, reductionAmounts, enchantability);
    }

    private static <T extends Enum<?>> T newValue(Class<T> enumType, String name, Object... values) {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Unsafe unsafe = (Unsafe) f.get(null);
            T value = enumType.cast(unsafe.allocateInstance(enumType));
            unsafe.putObject(value, unsafe.objectFieldOffset(Enum.class.getDeclaredField("name")), name);
            unsafe.putInt(value, unsafe.objectFieldOffset(Enum.class.getDeclaredField("ordinal")),
                    enumType.getEnumConstants().length);
            int next = 0;
            for (Field field : enumType.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || next >= values.length || !fits(field, values[next])) {
                    continue;
                }
                field.setAccessible(true);
                field.set(value, values[next++]);
            }
            return value;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("Cannot add " + name + " to " + enumType.getName(), e);
        }
    }

    private static boolean fits(Field field, Object v) {
        Class<?> t = field.getType();
        if (t == int.class) {
            return v instanceof Integer;
        }
        return !t.isPrimitive() && (v == null || t.isInstance(v));
    }
}
