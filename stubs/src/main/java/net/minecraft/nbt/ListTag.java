// Stand-in for Minecraft's ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    @Override
    public Tag get(int index) { return tags.get(index); }

    @Override
    public int size() { return tags.size(); }

    @Override
    public Tag set(int index, Tag tag) { return tags.set(index, tag); }

    @Override
    public void add(int index, Tag tag) { tags.add(index, tag); }

    @Override
    public Tag remove(int index) { return tags.remove(index); }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<String> getString(int index) {
        return index >= 0 && index < size() && get(index) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        tags.forEach(tag -> copy.add(tag.copy()));
        return copy;
    }
}
