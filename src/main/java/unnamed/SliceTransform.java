/*
 * Updates the word fields of a shared CipherState in place with one fixed sequence of AND,
 * AND-NOT, OR and XOR steps. Every step is bitwise, so each bit position is worked on
 * independently, and one call transforms as many parallel bit slices as a word holds.
 * SliceTransform keeps only the state reference it was built with, and processBlock is its single
 * operation. Inputs must already sit in the lanes before the call, and results are read from them
 * afterwards. The lanes serve by turns as inputs, scratch and accumulators. A lane that has a
 * stage's result XORed into it then usually steers the next stage, so the statements form one
 * ordered chain that cannot be rearranged.
 */
package unnamed;

/**
 * Runs a fixed network of bitwise operations over the words held in the
 * shared {@link CipherState}; the byte arrays passed in are not read or written.
 */
final class SliceTransform implements BlockTransform {
    /**
     * The one piece of state the transform holds. Every read and write in processBlock goes
     * through this reference, so transforms built on the same CipherState change the same lanes.
     * Nothing here synchronizes access, so calls that share one state object must not overlap.
     */
    private final CipherState state;

    /**
     * Keeps the reference it is given rather than a copy, so lane updates made by processBlock are
     * seen by every other holder of the same CipherState.
     */
    private SliceTransform(CipherState state) {
        this.state = state;
    }

    /**
     * The only constructor open outside the class. It delegates straight to the private one, so
     * the state reference is all that an instance keeps.
     */
    SliceTransform(CipherState state, byte ignored) {
        this(state);
    }

    /**
     * The caller must load the lanes before the call and read them back after it. The body is a
     * single straight run of assignments to state lanes, with no branches, loops or calls, so the
     * same operations run whatever the lane values are. Each statement reads whatever the nearest
     * earlier write left in a lane, and most lanes are rewritten many times. Moving, dropping or
     * merging any statement therefore changes the final lane contents.
     */
    @Override
    public final void processBlock(byte[] dst, byte[] src) {
        // First chain: lane67 is masked by lane34, then mixed with lane139, lane105 and lane69,
        // and the result is XORed into lane64 and then lane45. One bit position as a worked
        // example: lane67=1, lane34=0, lane139=1, lane105=0, lane69=1, lane64=0 gives 1, then
        // 1^1=0, then 0|0=0, then 1^0=1 for lane67. So lane64 becomes 1, and the matching bit of
        // lane45 is flipped.
        state.lane67 = state.lane67 & ~state.lane34;
        state.lane67 = state.lane139 ^ state.lane67;
        state.lane67 = state.lane105 | state.lane67;
        state.lane67 = state.lane69 ^ state.lane67;
        state.lane64 = state.lane67 ^ state.lane64;
        state.lane45 = state.lane64 ^ state.lane45;
        // lane114 is built from lane2, lane94, lane34 and lane152, then folded into lane96. The
        // AND with lane10 at the second lane96 step gates that mix: where a lane10 bit is 0,
        // lane96 reduces to lane141 alone before it is XORed into lane43.
        state.lane114 = state.lane2 | state.lane114;
        state.lane114 = state.lane94 ^ state.lane114;
        state.lane114 = state.lane114 | state.lane34;
        state.lane114 = state.lane152 ^ state.lane114;
        state.lane96 = state.lane114 ^ state.lane96;
        state.lane96 = state.lane10 & state.lane96;
        state.lane96 = state.lane141 ^ state.lane96;
        state.lane43 = state.lane96 ^ state.lane43;
        // lane30 receives lane116 XOR the old lane78, and only after that is lane78 reused to hold
        // lane30 & lane0. From here on lane78 means that product, so this order must be kept.
        state.lane78 = state.lane116 ^ state.lane78;
        state.lane30 = state.lane78 ^ state.lane30;
        state.lane78 = state.lane30 & state.lane0;
        // From lane62, lane54 and the product in lane78, these steps form several partial products
        // of the form x & y or x & ~y. Each lands in its own lane so that later steps can change
        // each one independently.
        state.lane116 = state.lane62 & ~state.lane78;
        state.lane96 = state.lane62 & state.lane78;
        state.lane141 = state.lane62 & state.lane78;
        state.lane141 = state.lane54 & ~state.lane141;
        state.lane114 = state.lane54 & state.lane78;
        // lane0 & ~(lane30 & lane0) reduces to lane0 & ~lane30. Example: lane0=1, lane30=1 gives 1
        // & ~1 = 0, and lane0=1, lane30=0 gives 1.
        state.lane152 = state.lane0 & ~state.lane78;
        // The four assignments up to the one back into lane152 all compute lane62 & ~lane152 from
        // unchanged inputs, so lanes 94, 64, 67 and the new lane152 start out equal and then take
        // different further steps. lane152 has to be overwritten last because the three lines
        // before it read it.
        state.lane94 = state.lane62 & ~state.lane152;
        state.lane64 = state.lane62 & ~state.lane152;
        state.lane64 = state.lane30 ^ state.lane64;
        state.lane67 = state.lane62 & ~state.lane152;
        state.lane67 = state.lane78 ^ state.lane67;
        state.lane67 = state.lane67 | state.lane54;
        state.lane152 = state.lane62 & ~state.lane152;
        // lane69 is built from lane30, lane160, lane163 and lane38, then used as the final XOR
        // term for lane139. The AND-NOT with lane6 clears every bit where lane6 is set, so at
        // those bits lane139 ends up equal to lane69.
        state.lane69 = state.lane30 | state.lane160;
        state.lane69 = state.lane163 ^ state.lane69;
        state.lane69 = state.lane69 ^ state.lane38;
        state.lane139 = state.lane108 & ~state.lane30;
        state.lane139 = state.lane139 & state.lane38;
        state.lane139 = state.lane163 ^ state.lane139;
        state.lane139 = state.lane139 & ~state.lane6;
        state.lane139 = state.lane69 ^ state.lane139;
        // lane69 is reused for a fresh value from lane160, lane30, lane59 and lane38. Its earlier
        // value has already been consumed by lane139.
        state.lane69 = state.lane160 & ~state.lane30;
        state.lane69 = state.lane59 ^ state.lane69;
        state.lane69 = state.lane69 & state.lane38;
        // lane97 holds lane30 | lane0. The next two lines give lane97 ^ (lane62 & ~lane97), which
        // equals lane97 | lane62, that is lane30 | lane0 | lane62, before lane54 masks it out.
        state.lane97 = state.lane30 | state.lane0;
        state.lane87 = state.lane62 & ~state.lane97;
        state.lane87 = state.lane97 ^ state.lane87;
        state.lane87 = state.lane54 & ~state.lane87;
        // lane111 combines lane62 & lane97 with lane30 and feeds lane114. It is then narrowed by
        // lane54, and lane114 must read it before that narrowing.
        state.lane111 = state.lane62 & state.lane97;
        state.lane111 = state.lane30 ^ state.lane111;
        state.lane114 = state.lane111 ^ state.lane114;
        state.lane114 = state.lane38 | state.lane114;
        state.lane111 = state.lane54 & state.lane111;
        // lane162 and lane116 take lane97 before it is rewritten. lane97 then becomes lane116 ^
        // lane54, a new value unrelated to lane30 | lane0.
        state.lane162 = state.lane97 | state.lane54;
        state.lane116 = state.lane97 ^ state.lane116;
        state.lane97 = state.lane116 ^ state.lane54;
        // lane18 = lane30 & ~lane0 is the mirror of lane0 & ~lane30. Their OR is lane30 ^ lane0,
        // which is what lane97 is set to further down.
        state.lane18 = state.lane30 & ~state.lane0;
        state.lane152 = state.lane18 ^ state.lane152;
        state.lane152 = state.lane152 & ~state.lane54;
        state.lane152 = state.lane153 ^ state.lane152;
        state.lane130 = state.lane18 ^ state.lane62;
        state.lane111 = state.lane130 ^ state.lane111;
        state.lane130 = state.lane18 & ~state.lane54;
        state.lane130 = state.lane116 ^ state.lane130;
        state.lane130 = state.lane38 | state.lane130;
        // The lane116 chain folds a lane62 & lane18 term, lane78, lane54 and the lane96 mix, then
        // is masked by ~lane38 and XORed with lane97. Where lane38 is 1, lane116 simply equals
        // lane97.
        state.lane96 = state.lane18 ^ state.lane96;
        state.lane116 = state.lane62 & state.lane18;
        state.lane116 = state.lane78 ^ state.lane116;
        state.lane116 = state.lane54 & ~state.lane116;
        state.lane116 = state.lane96 ^ state.lane116;
        state.lane116 = state.lane116 & ~state.lane38;
        state.lane116 = state.lane97 ^ state.lane116;
        // lane18 is rewritten to (lane30 ^ lane0) ^ (lane62 & old lane18). lane97 takes lane30 ^
        // lane0 between these two lines, and both later feed lane67, lane96 and lane99.
        state.lane18 = state.lane62 & state.lane18;
        state.lane97 = state.lane30 ^ state.lane0;
        state.lane18 = state.lane97 ^ state.lane18;
        state.lane67 = state.lane18 ^ state.lane67;
        state.lane67 = state.lane67 & ~state.lane38;
        state.lane96 = state.lane62 & state.lane97;
        state.lane96 = state.lane78 ^ state.lane96;
        state.lane99 = state.lane62 & ~state.lane97;
        state.lane99 = state.lane78 ^ state.lane99;
        // lane60 ^ (lane60 & ~lane30) reduces to lane60 & lane30. The XOR with lane30, the AND-NOT
        // with lane6 and the second XOR with lane30 then act as a selector. Where lane6 is 1 the
        // result is lane30, and where it is 0 the result is lane60 & lane30 & lane38. lane14 & ~
        // of that is the final lane78.
        state.lane78 = state.lane60 & ~state.lane30;
        state.lane78 = state.lane60 ^ state.lane78;
        state.lane78 = state.lane78 & state.lane38;
        state.lane78 = state.lane30 ^ state.lane78;
        state.lane78 = state.lane78 & ~state.lane6;
        state.lane78 = state.lane30 ^ state.lane78;
        state.lane78 = state.lane14 & ~state.lane78;
        // lane147 = lane0 & ~lane30 has the same value as the lane152 product formed near the top,
        // because neither input has changed since.
        state.lane147 = state.lane0 & ~state.lane30;
        state.lane144 = state.lane62 & state.lane147;
        // lane66 and lane144 take lane62 & lane147 through lane54 and lane38 masks. lane144 is
        // narrowed by lane54 only after lane66 has read it.
        state.lane66 = state.lane54 & ~state.lane144;
        state.lane66 = state.lane64 ^ state.lane66;
        state.lane66 = state.lane38 | state.lane66;
        state.lane66 = state.lane111 ^ state.lane66;
        state.lane144 = state.lane54 & state.lane144;
        state.lane144 = state.lane99 ^ state.lane144;
        // Each of the three lane99 assignments restarts from lane62 & lane147. The last one
        // becomes lane147 ^ (lane62 & lane147), which equals lane147 & ~lane62, before lane54 and
        // lane18 are applied.
        state.lane99 = state.lane62 & state.lane147;
        state.lane99 = state.lane97 ^ state.lane99;
        state.lane141 = state.lane99 ^ state.lane141;
        state.lane141 = state.lane38 | state.lane141;
        state.lane99 = state.lane62 & state.lane147;
        state.lane99 = state.lane147 ^ state.lane99;
        state.lane99 = state.lane54 & state.lane99;
        state.lane99 = state.lane18 ^ state.lane99;
        // The lane130 value is gated by lane46, so where a lane46 bit is 0 lane130 equals lane66.
        // It is then XORed into lane121, and lane161, lane76 and a new lane130 are all derived
        // from the updated lane121.
        state.lane130 = state.lane99 ^ state.lane130;
        state.lane130 = state.lane46 & state.lane130;
        state.lane130 = state.lane66 ^ state.lane130;
        state.lane121 = state.lane130 ^ state.lane121;
        state.lane161 = state.lane121 | state.lane161;
        state.lane76 = state.lane76 & ~state.lane121;
        state.lane130 = state.lane121 | state.lane157;
        // A second lane46-gated mix, this one built from lane54, lane153, lane38, lane144 and
        // lane116, is XORed into lane9. The lines after it split the new lane9 against lane134 and
        // lane115.
        state.lane66 = state.lane54 & state.lane147;
        state.lane66 = state.lane153 ^ state.lane66;
        state.lane66 = state.lane66 & ~state.lane38;
        state.lane66 = state.lane144 ^ state.lane66;
        state.lane66 = state.lane46 & ~state.lane66;
        state.lane66 = state.lane116 ^ state.lane66;
        state.lane9 = state.lane66 ^ state.lane9;
        // These steps form the cases of lane9 and lane134: both set (lane9 & lane134), lane9 only,
        // differing (lane134 ^ lane9) and either set. lane66 ^ (lane66 & ~lane115) reduces to
        // lane66 & lane115.
        state.lane66 = state.lane9 & state.lane134;
        state.lane116 = state.lane66 & ~state.lane115;
        state.lane144 = state.lane66 & ~state.lane115;
        state.lane137 = state.lane66 ^ state.lane137;
        state.lane66 = state.lane9 & ~state.lane134;
        state.lane153 = state.lane66 & ~state.lane115;
        state.lane153 = state.lane66 ^ state.lane153;
        state.lane99 = state.lane66 ^ state.lane115;
        // lane89 steers a series of selections. For example lane18 = lane89 & ~lane99 keeps
        // lane99's complement only where lane89 is 1, and the lane89 & lane99 product is XORed
        // with lane137.
        state.lane18 = state.lane89 & ~state.lane99;
        state.lane97 = state.lane89 & state.lane99;
        state.lane97 = state.lane137 ^ state.lane97;
        state.lane66 = state.lane66 & state.lane89;
        state.lane66 = state.lane153 ^ state.lane66;
        state.lane153 = state.lane134 ^ state.lane9;
        state.lane137 = state.lane153 & ~state.lane89;
        state.lane151 = state.lane153 ^ state.lane151;
        state.lane111 = state.lane89 & state.lane151;
        state.lane64 = state.lane89 & ~state.lane151;
        state.lane64 = state.lane9 ^ state.lane64;
        // lane74 = lane134 | lane9, and lane74 & ~lane9 reduces to lane134 & ~lane9, the same
        // value lane151 takes a few lines later. Both results go into lane143 and lane164 through
        // lane89 masks.
        state.lane74 = state.lane134 | state.lane9;
        state.lane124 = state.lane74 & ~state.lane9;
        state.lane143 = state.lane89 | state.lane124;
        state.lane143 = state.lane99 ^ state.lane143;
        state.lane164 = state.lane124 ^ state.lane164;
        state.lane124 = state.lane164 & state.lane89;
        state.lane124 = state.lane9 ^ state.lane124;
        state.lane164 = state.lane164 & state.lane89;
        // lane116 and lane164 gather the lane74 and lane89 products, while lane86 takes lane74 and
        // is then cleared wherever lane89 is 1.
        state.lane116 = state.lane74 ^ state.lane116;
        state.lane164 = state.lane116 ^ state.lane164;
        state.lane86 = state.lane74 ^ state.lane86;
        state.lane86 = state.lane86 & ~state.lane89;
        // lane116 is rebuilt from lane9, lane115, lane134, lane89 and lane151. lane151 is
        // overwritten with lane134 & ~lane9 only after this chain has read it.
        state.lane116 = state.lane9 & ~state.lane115;
        state.lane116 = state.lane134 ^ state.lane116;
        state.lane116 = state.lane116 & ~state.lane89;
        state.lane116 = state.lane151 ^ state.lane116;
        state.lane151 = state.lane134 & ~state.lane9;
        state.lane144 = state.lane151 ^ state.lane144;
        state.lane18 = state.lane144 ^ state.lane18;
        // lane144 is reused for a lane115-masked product that feeds lane111 and lane137. lane151
        // and lane158 then pick up terms from lane9 and lane115, and lane151 is finally rebuilt
        // from lane9 ^ lane115, lane89 and lane153.
        state.lane144 = state.lane151 & ~state.lane115;
        state.lane144 = state.lane74 ^ state.lane144;
        state.lane111 = state.lane144 ^ state.lane111;
        state.lane137 = state.lane144 ^ state.lane137;
        state.lane151 = state.lane151 & ~state.lane115;
        state.lane151 = state.lane9 ^ state.lane151;
        state.lane158 = state.lane151 ^ state.lane158;
        state.lane151 = state.lane9 ^ state.lane115;
        state.lane151 = state.lane89 | state.lane151;
        state.lane151 = state.lane153 ^ state.lane151;
        // lane94 gathers lane147, lane54 and the lane96 product, and lane67 takes the result.
        // lane94 is then free for reuse.
        state.lane94 = state.lane147 ^ state.lane94;
        state.lane94 = state.lane54 & state.lane94;
        state.lane94 = state.lane96 ^ state.lane94;
        state.lane67 = state.lane94 ^ state.lane67;
        // lane126 ^ ((lane126 ^ lane30) & ~lane38) selects per bit: where lane38 is 1 it is
        // lane126, and where it is 0 it is lane30. Example: lane126=1, lane30=0, lane38=0 gives 1
        // ^ 1 = 0. The OR with lane6 then forces ones.
        state.lane94 = state.lane126 ^ state.lane30;
        state.lane94 = state.lane94 & ~state.lane38;
        state.lane94 = state.lane126 ^ state.lane94;
        state.lane94 = state.lane6 | state.lane94;
        // lane126 becomes lane60 & ~lane30 and seeds lane65 and lane96. lane96 passes through
        // lane6 and lane14 masks and lane139, and takes the lane33 XOR last. The lines after it
        // depend on this final lane96.
        state.lane126 = state.lane60 & ~state.lane30;
        state.lane65 = state.lane126 ^ state.lane65;
        state.lane65 = state.lane6 | state.lane65;
        state.lane96 = state.lane126 & state.lane38;
        state.lane96 = state.lane163 ^ state.lane96;
        state.lane96 = state.lane6 | state.lane96;
        state.lane96 = state.lane126 ^ state.lane96;
        state.lane96 = state.lane14 & state.lane96;
        state.lane96 = state.lane139 ^ state.lane96;
        state.lane96 = state.lane96 ^ state.lane33;
        // Stage results are masked by lane96. For example lane164 = lane137 ^ (lane164 & ~lane96)
        // gives lane137 wherever lane96 is 1.
        state.lane164 = state.lane164 & ~state.lane96;
        state.lane164 = state.lane137 ^ state.lane164;
        // These lines form every case of lane96 and lane41 (lane96 only, either, both, differing)
        // and combine them with lane57 and lane3. lane41 | lane96 with lane96 removed reduces to
        // lane41 & ~lane96, and lane96 & ~(lane96 & lane41) reduces to lane96 & ~lane41.
        state.lane137 = state.lane96 & ~state.lane41;
        state.lane139 = state.lane57 & state.lane137;
        state.lane137 = state.lane137 ^ state.lane57;
        state.lane13 = state.lane137 ^ state.lane13;
        state.lane158 = state.lane158 | state.lane96;
        state.lane137 = state.lane41 | state.lane96;
        state.lane126 = state.lane57 & ~state.lane137;
        state.lane126 = state.lane96 ^ state.lane126;
        state.lane126 = state.lane126 & state.lane3;
        // lane163, lane147, lane153 and lane128 take their lane137 products before lane137 is
        // reused. lane128 here is lane41 & ~lane96.
        state.lane163 = state.lane57 & state.lane137;
        state.lane147 = state.lane57 & ~state.lane137;
        state.lane153 = state.lane3 & ~state.lane147;
        state.lane153 = state.lane128 ^ state.lane153;
        state.lane128 = state.lane137 & ~state.lane96;
        state.lane144 = state.lane137 ^ state.lane57;
        state.lane74 = state.lane3 | state.lane144;
        state.lane131 = state.lane137 ^ state.lane131;
        state.lane126 = state.lane131 ^ state.lane126;
        // lane131 = lane96 & lane41 drives lane99, lane100, lane138, lane139, lane72 and lane150.
        // lane3 steers most of these through OR or AND-NOT.
        state.lane131 = state.lane96 & state.lane41;
        state.lane99 = state.lane3 | state.lane131;
        state.lane100 = state.lane131 ^ state.lane57;
        state.lane100 = state.lane100 ^ state.lane3;
        state.lane138 = state.lane96 & ~state.lane131;
        state.lane139 = state.lane138 ^ state.lane139;
        state.lane72 = state.lane138 ^ state.lane72;
        state.lane72 = state.lane3 | state.lane72;
        state.lane72 = state.lane57 ^ state.lane72;
        state.lane150 = state.lane138 ^ state.lane150;
        state.lane138 = state.lane3 & ~state.lane150;
        // lane106 = lane41 ^ lane96 feeds lane163 and lane155. lane150 is read by lane155 before
        // it is rebuilt from lane128 and lane3.
        state.lane106 = state.lane41 ^ state.lane96;
        state.lane163 = state.lane106 ^ state.lane163;
        state.lane163 = state.lane3 | state.lane163;
        state.lane155 = state.lane57 & state.lane106;
        state.lane155 = state.lane131 ^ state.lane155;
        state.lane155 = state.lane155 & ~state.lane3;
        state.lane155 = state.lane150 ^ state.lane155;
        state.lane150 = state.lane57 & state.lane106;
        state.lane150 = state.lane128 ^ state.lane150;
        state.lane150 = state.lane3 & ~state.lane150;
        state.lane106 = state.lane57 & ~state.lane106;
        state.lane106 = state.lane137 ^ state.lane106;
        state.lane106 = state.lane3 | state.lane106;
        state.lane106 = state.lane147 ^ state.lane106;
        // lane79 takes lane96 and is then folded into lane163 and lane127.
        state.lane79 = state.lane96 ^ state.lane79;
        state.lane163 = state.lane79 ^ state.lane163;
        state.lane127 = state.lane79 ^ state.lane127;
        // Stage values are again steered by lane96. For example lane18 = lane97 ^ (lane18 &
        // ~lane96) becomes lane97 where lane96 is 1 and lane97 ^ lane18 elsewhere.
        state.lane124 = state.lane96 | state.lane124;
        state.lane124 = state.lane66 ^ state.lane124;
        state.lane66 = state.lane3 & ~state.lane96;
        state.lane66 = state.lane139 ^ state.lane66;
        state.lane18 = state.lane18 & ~state.lane96;
        state.lane18 = state.lane97 ^ state.lane18;
        state.lane64 = state.lane64 & ~state.lane96;
        state.lane64 = state.lane151 ^ state.lane64;
        // lane96 ^ (lane57 & ~lane96) reduces to lane96 | lane57. It is folded into lane150 before
        // the OR with lane3 overwrites lane151.
        state.lane151 = state.lane57 & ~state.lane96;
        state.lane151 = state.lane96 ^ state.lane151;
        state.lane150 = state.lane151 ^ state.lane150;
        state.lane151 = state.lane3 | state.lane151;
        state.lane111 = state.lane111 & ~state.lane96;
        state.lane111 = state.lane116 ^ state.lane111;
        state.lane86 = state.lane96 | state.lane86;
        state.lane86 = state.lane143 ^ state.lane86;
        // From lane75, lane108, lane160 and lane59, with lane30 and lane38 masks, these lines
        // build lane143, lane59 and lane71. lane108 and lane160 are still read here before either
        // is rewritten.
        state.lane143 = state.lane75 & ~state.lane30;
        state.lane143 = state.lane59 ^ state.lane143;
        state.lane59 = state.lane143 & state.lane38;
        state.lane71 = state.lane143 ^ state.lane71;
        state.lane143 = state.lane108 & ~state.lane30;
        state.lane143 = state.lane160 ^ state.lane143;
        state.lane59 = state.lane143 ^ state.lane59;
        state.lane59 = state.lane6 | state.lane59;
        state.lane75 = state.lane75 & ~state.lane30;
        state.lane75 = state.lane108 ^ state.lane75;
        state.lane75 = state.lane75 & state.lane38;
        // lane160 is overwritten with lane30 ^ lane62 only after every earlier lane160 read. It
        // then feeds lane162, lane141 and lane87.
        state.lane160 = state.lane30 ^ state.lane62;
        state.lane162 = state.lane160 ^ state.lane162;
        state.lane141 = state.lane162 ^ state.lane141;
        state.lane87 = state.lane160 ^ state.lane87;
        // lane114 gathers lane87, then is masked by lane46 and XORed with lane67 before being
        // folded into lane11.
        state.lane114 = state.lane87 ^ state.lane114;
        state.lane114 = state.lane46 & ~state.lane114;
        state.lane114 = state.lane67 ^ state.lane114;
        state.lane11 = state.lane114 ^ state.lane11;
        // lane114, lane69 and lane75 are rebuilt from lane30 | lane60 with lane92 and lane22.
        // lane75 passes lane38, lane6 and lane14 masks. For example, where lane6 is 1 the OR
        // forces a 1, so lane14 & ~lane75 is 0 there.
        state.lane114 = state.lane30 | state.lane60;
        state.lane114 = state.lane92 ^ state.lane114;
        state.lane69 = state.lane114 ^ state.lane69;
        state.lane75 = state.lane114 ^ state.lane75;
        state.lane59 = state.lane75 ^ state.lane59;
        state.lane75 = state.lane30 | state.lane60;
        state.lane75 = state.lane22 ^ state.lane75;
        state.lane75 = state.lane75 & ~state.lane38;
        state.lane75 = state.lane6 | state.lane75;
        state.lane75 = state.lane69 ^ state.lane75;
        state.lane75 = state.lane14 & ~state.lane75;
        // lane69 ^ lane94 ^ lane78 is folded into lane29. lane78 is then reused as lane45 ^ lane29
        // for the next stage.
        state.lane69 = state.lane30 | state.lane108;
        state.lane69 = state.lane38 & state.lane69;
        state.lane69 = state.lane143 ^ state.lane69;
        state.lane94 = state.lane69 ^ state.lane94;
        state.lane78 = state.lane94 ^ state.lane78;
        state.lane29 = state.lane78 ^ state.lane29;
        state.lane78 = state.lane45 ^ state.lane29;
        // lane95 is split by lane121 into lane95 & ~lane121 and lane121 & ~lane95. The first split
        // must read lane95 before the second overwrites it.
        state.lane95 = state.lane29 | state.lane95;
        state.lane95 = state.lane73 ^ state.lane95;
        state.lane73 = state.lane95 & ~state.lane121;
        state.lane95 = state.lane121 & ~state.lane95;
        // lane113 is rebuilt from lane29 and lane110 and combined with both lane121 splits,
        // producing the terms folded into lane34 and lane149.
        state.lane113 = state.lane113 & ~state.lane29;
        state.lane113 = state.lane110 ^ state.lane113;
        state.lane73 = state.lane113 ^ state.lane73;
        state.lane34 = state.lane73 ^ state.lane34;
        state.lane95 = state.lane113 ^ state.lane95;
        state.lane149 = state.lane95 ^ state.lane149;
        // The same split by lane121 is applied to lane145 and lane85. With lane107 the results are
        // folded into lane62 and lane52 a few lines below.
        state.lane145 = state.lane145 & ~state.lane29;
        state.lane145 = state.lane85 ^ state.lane145;
        state.lane85 = state.lane145 & ~state.lane121;
        state.lane145 = state.lane121 & ~state.lane145;
        // These lines form the cases of lane45 and lane29 against lane37. lane29 & ~(lane45 &
        // lane29) reduces to lane29 & ~lane45, and (lane29 | lane45) & ~lane29 reduces to lane45 &
        // ~lane29, the same value as lane95 here.
        state.lane95 = state.lane45 & ~state.lane29;
        state.lane113 = state.lane95 & ~state.lane37;
        state.lane73 = state.lane95 & ~state.lane37;
        state.lane110 = state.lane45 & state.lane29;
        state.lane94 = state.lane29 & ~state.lane110;
        state.lane69 = state.lane37 | state.lane94;
        state.lane143 = state.lane29 | state.lane45;
        state.lane143 = state.lane143 & ~state.lane29;
        state.lane107 = state.lane29 | state.lane107;
        state.lane107 = state.lane120 ^ state.lane107;
        state.lane85 = state.lane107 ^ state.lane85;
        state.lane62 = state.lane85 ^ state.lane62;
        state.lane145 = state.lane107 ^ state.lane145;
        state.lane52 = state.lane145 ^ state.lane52;
        state.lane145 = state.lane29 & ~state.lane45;
        // lane122 takes lane30 and, through lane68, lane38, lane152, lane46 and lane141, yields
        // the value folded into lane61.
        state.lane122 = state.lane30 ^ state.lane122;
        state.lane68 = state.lane122 ^ state.lane68;
        state.lane68 = state.lane68 & ~state.lane38;
        state.lane68 = state.lane152 ^ state.lane68;
        state.lane68 = state.lane46 & state.lane68;
        state.lane68 = state.lane141 ^ state.lane68;
        state.lane61 = state.lane68 ^ state.lane61;
        // These lines form the cases of lane61 with lane15 and lane23, such as lane61 & ~lane23
        // and lane61 & lane23. lane61 & ~(lane61 & ~lane23) reduces to lane61 & lane23, the same
        // as lane67 a few lines later.
        state.lane68 = state.lane31 | state.lane61;
        state.lane141 = state.lane15 & ~state.lane61;
        state.lane152 = state.lane15 & ~state.lane61;
        state.lane122 = state.lane15 & state.lane61;
        state.lane122 = state.lane31 & ~state.lane122;
        state.lane133 = state.lane61 ^ state.lane133;
        state.lane107 = state.lane61 & ~state.lane23;
        state.lane85 = state.lane15 & state.lane107;
        state.lane120 = state.lane61 & ~state.lane107;
        state.lane114 = state.lane31 & ~state.lane120;
        state.lane92 = state.lane15 & ~state.lane107;
        state.lane92 = state.lane107 ^ state.lane92;
        state.lane67 = state.lane61 & state.lane23;
        state.lane87 = state.lane67 ^ state.lane15;
        state.lane68 = state.lane87 ^ state.lane68;
        state.lane87 = state.lane87 & state.lane31;
        // lane31 and lane7 steer these products. lane162 is masked by lane31, XORed with lane140
        // and cleared wherever lane7 is 0.
        state.lane160 = state.lane15 & state.lane61;
        state.lane162 = state.lane15 & ~state.lane61;
        state.lane162 = state.lane162 & state.lane31;
        state.lane162 = state.lane140 ^ state.lane162;
        state.lane162 = state.lane7 & ~state.lane162;
        state.lane140 = state.lane15 & ~state.lane61;
        state.lane140 = state.lane107 ^ state.lane140;
        // lane107 & ~lane31 XOR lane107 reduces to lane107 & lane31, the same value lane116 took
        // just before. The lane39 OR then sets every bit where lane39 is 1.
        state.lane107 = state.lane15 & state.lane61;
        state.lane107 = state.lane67 ^ state.lane107;
        state.lane116 = state.lane107 & state.lane31;
        state.lane97 = state.lane107 & ~state.lane31;
        state.lane97 = state.lane107 ^ state.lane97;
        state.lane97 = state.lane7 & state.lane97;
        state.lane97 = state.lane39 | state.lane97;
        state.lane107 = state.lane15 & state.lane61;
        state.lane139 = state.lane15 & ~state.lane61;
        state.lane139 = state.lane67 ^ state.lane139;
        state.lane139 = state.lane139 & state.lane31;
        state.lane139 = state.lane133 ^ state.lane139;
        state.lane139 = state.lane7 & state.lane139;
        // lane133 is lane23 ^ lane61 here and lane23 & ~lane61 further down. The steps in between
        // read the first value, so the two must stay in this order.
        state.lane133 = state.lane23 ^ state.lane61;
        state.lane107 = state.lane133 ^ state.lane107;
        state.lane107 = state.lane107 & ~state.lane31;
        state.lane107 = state.lane140 ^ state.lane107;
        state.lane67 = state.lane15 & ~state.lane133;
        state.lane67 = state.lane67 & state.lane31;
        state.lane141 = state.lane133 ^ state.lane141;
        state.lane116 = state.lane141 ^ state.lane116;
        state.lane116 = state.lane7 & state.lane116;
        state.lane116 = state.lane68 ^ state.lane116;
        state.lane87 = state.lane133 ^ state.lane87;
        state.lane136 = state.lane87 ^ state.lane136;
        state.lane87 = state.lane61 & ~state.lane110;
        state.lane133 = state.lane23 & ~state.lane61;
        state.lane68 = state.lane31 & ~state.lane133;
        state.lane68 = state.lane140 ^ state.lane68;
        state.lane68 = state.lane7 & state.lane68;
        state.lane152 = state.lane133 ^ state.lane152;
        state.lane140 = state.lane31 & ~state.lane152;
        state.lane140 = state.lane120 ^ state.lane140;
        state.lane68 = state.lane140 ^ state.lane68;
        state.lane68 = state.lane68 & ~state.lane39;
        state.lane68 = state.lane116 ^ state.lane68;
        // The lane68 result is folded into lane50. lane152 is then rebuilt, and lane133 | lane61
        // at its next step equals lane23 | lane61.
        state.lane50 = state.lane68 ^ state.lane50;
        state.lane152 = state.lane31 & ~state.lane152;
        state.lane152 = state.lane92 ^ state.lane152;
        state.lane162 = state.lane152 ^ state.lane162;
        state.lane152 = state.lane133 | state.lane61;
        state.lane160 = state.lane152 ^ state.lane160;
        // lane122 gathers lane160, lane7, lane114, lane39 and lane136, then takes lane28. Wherever
        // lane39 is 1, the OR before lane136 forces a 1.
        state.lane122 = state.lane160 ^ state.lane122;
        state.lane122 = state.lane7 & state.lane122;
        state.lane122 = state.lane114 ^ state.lane122;
        state.lane122 = state.lane122 | state.lane39;
        state.lane122 = state.lane136 ^ state.lane122;
        state.lane122 = state.lane122 ^ state.lane28;
        // lane139 gathers lane85, lane67, lane39 and lane162, is folded into lane54, and is then
        // rebuilt as lane133 & ~lane15 before the lane32 update.
        state.lane85 = state.lane152 ^ state.lane85;
        state.lane67 = state.lane85 ^ state.lane67;
        state.lane139 = state.lane67 ^ state.lane139;
        state.lane139 = state.lane139 & ~state.lane39;
        state.lane139 = state.lane162 ^ state.lane139;
        state.lane54 = state.lane139 ^ state.lane54;
        state.lane139 = state.lane15 & state.lane133;
        state.lane139 = state.lane133 ^ state.lane139;
        state.lane139 = state.lane7 & ~state.lane139;
        state.lane139 = state.lane107 ^ state.lane139;
        state.lane97 = state.lane139 ^ state.lane97;
        state.lane32 = state.lane97 ^ state.lane32;
        // lane108 passes lane30, lane60, lane38 and lane6 and takes lane71, then is folded into
        // lane55. lane48 and lane91 read the new lane55 right after.
        state.lane108 = state.lane108 & ~state.lane30;
        state.lane108 = state.lane60 ^ state.lane108;
        state.lane108 = state.lane108 & state.lane38;
        state.lane108 = state.lane6 | state.lane108;
        state.lane108 = state.lane71 ^ state.lane108;
        state.lane75 = state.lane108 ^ state.lane75;
        state.lane55 = state.lane75 ^ state.lane55;
        state.lane48 = state.lane48 & ~state.lane55;
        state.lane91 = state.lane55 & ~state.lane91;
        // lane75 is rebuilt from lane30 | lane60 and lane38, and through lane65 and lane14 the
        // result is folded into lane51 and lane142.
        state.lane75 = state.lane30 | state.lane60;
        state.lane75 = state.lane38 & ~state.lane75;
        state.lane65 = state.lane75 ^ state.lane65;
        state.lane65 = state.lane14 & state.lane65;
        state.lane65 = state.lane59 ^ state.lane65;
        state.lane51 = state.lane65 ^ state.lane51;
        state.lane142 = state.lane51 ^ state.lane142;
        // These lines form the cases of lane51 and lane5 against lane27 and lane121. lane51 &
        // ~(lane51 & ~lane5) reduces to lane51 & lane5, the same as lane162 further on.
        state.lane65 = state.lane5 | state.lane51;
        state.lane59 = state.lane27 | state.lane65;
        state.lane59 = state.lane121 | state.lane59;
        state.lane65 = state.lane27 | state.lane65;
        state.lane75 = state.lane51 & ~state.lane5;
        state.lane108 = state.lane75 & ~state.lane27;
        state.lane71 = state.lane75 & ~state.lane121;
        state.lane97 = state.lane75 ^ state.lane27;
        state.lane97 = state.lane97 ^ state.lane121;
        state.lane139 = state.lane51 & ~state.lane75;
        state.lane107 = state.lane121 | state.lane139;
        state.lane107 = state.lane51 ^ state.lane107;
        state.lane133 = state.lane139 ^ state.lane27;
        state.lane133 = state.lane133 & ~state.lane121;
        state.lane133 = state.lane157 ^ state.lane133;
        state.lane65 = state.lane139 ^ state.lane65;
        state.lane65 = state.lane65 & ~state.lane121;
        state.lane65 = state.lane51 ^ state.lane65;
        state.lane139 = state.lane75 & ~state.lane27;
        state.lane157 = state.lane27 | state.lane75;
        state.lane76 = state.lane157 ^ state.lane76;
        state.lane157 = state.lane51 & ~state.lane27;
        state.lane162 = state.lane51 & state.lane5;
        state.lane67 = state.lane5 ^ state.lane51;
        state.lane85 = state.lane67 & ~state.lane27;
        state.lane85 = state.lane162 ^ state.lane85;
        state.lane161 = state.lane85 ^ state.lane161;
        state.lane85 = state.lane67 & ~state.lane27;
        state.lane85 = state.lane75 ^ state.lane85;
        state.lane157 = state.lane67 ^ state.lane157;
        state.lane157 = state.lane121 | state.lane157;
        // lane75 is overwritten with lane5 & ~lane51 only after all uses of the earlier lane51 &
        // ~lane5. (lane5 & ~lane51) | lane51 then reduces to lane5 | lane51 for lane162.
        state.lane75 = state.lane5 & ~state.lane51;
        state.lane162 = state.lane27 | state.lane75;
        state.lane162 = state.lane67 ^ state.lane162;
        state.lane157 = state.lane162 ^ state.lane157;
        state.lane162 = state.lane27 | state.lane75;
        state.lane162 = state.lane5 ^ state.lane162;
        state.lane152 = state.lane121 | state.lane162;
        state.lane71 = state.lane162 ^ state.lane71;
        state.lane162 = state.lane75 | state.lane51;
        // Three lane136 values each restart from lane162 & ~lane27. The first feeds lane130 and
        // lane59, the second lane152, and the third is ORed with lane121 and combined with
        // lane139.
        state.lane136 = state.lane162 & ~state.lane27;
        state.lane130 = state.lane136 ^ state.lane130;
        state.lane59 = state.lane136 ^ state.lane59;
        state.lane136 = state.lane162 & ~state.lane27;
        state.lane136 = state.lane51 ^ state.lane136;
        state.lane152 = state.lane136 ^ state.lane152;
        state.lane136 = state.lane162 & ~state.lane27;
        state.lane136 = state.lane67 ^ state.lane136;
        state.lane136 = state.lane121 | state.lane136;
        state.lane139 = state.lane162 ^ state.lane139;
        state.lane136 = state.lane139 ^ state.lane136;
        state.lane139 = state.lane75 & ~state.lane27;
        state.lane139 = state.lane67 ^ state.lane139;
        state.lane139 = state.lane121 | state.lane139;
        state.lane139 = state.lane142 ^ state.lane139;
        state.lane108 = state.lane75 ^ state.lane108;
        state.lane108 = state.lane108 ^ state.lane121;
        // lane1, lane25 and lane80 each mask their own old value, and the chain is folded into
        // lane12. Worked bit: lane17=1, lane1=0 gives lane1=1. With lane25=0, lane25 becomes 1,
        // and with lane33=1 it then becomes 0.
        state.lane1 = state.lane17 & ~state.lane1;
        state.lane25 = state.lane1 & ~state.lane25;
        state.lane25 = state.lane33 & ~state.lane25;
        state.lane80 = state.lane25 ^ state.lane80;
        state.lane80 = state.lane80 | state.lane63;
        state.lane80 = state.lane103 ^ state.lane80;
        state.lane12 = state.lane80 ^ state.lane12;
        // These lines form the cases of lane12 against lane101, lane4, lane112, lane146 and
        // lane20. lane112 ^ (lane12 & ~lane112) reduces to lane112 | lane12, and lane36 and lane28
        // ORs set bits.
        state.lane80 = state.lane12 & ~state.lane101;
        state.lane80 = state.lane80 & ~state.lane36;
        state.lane103 = state.lane12 & state.lane4;
        state.lane103 = state.lane20 ^ state.lane103;
        state.lane25 = state.lane4 ^ state.lane12;
        state.lane33 = state.lane12 & ~state.lane112;
        state.lane33 = state.lane112 ^ state.lane33;
        state.lane33 = state.lane33 | state.lane36;
        state.lane1 = state.lane12 & state.lane4;
        state.lane1 = state.lane70 ^ state.lane1;
        state.lane70 = state.lane12 & ~state.lane146;
        state.lane70 = state.lane112 ^ state.lane70;
        state.lane17 = state.lane70 | state.lane36;
        state.lane17 = state.lane25 ^ state.lane17;
        state.lane70 = state.lane70 | state.lane36;
        state.lane70 = state.lane1 ^ state.lane70;
        state.lane70 = state.lane28 | state.lane70;
        state.lane1 = state.lane12 & ~state.lane20;
        state.lane1 = state.lane98 ^ state.lane1;
        state.lane33 = state.lane1 ^ state.lane33;
        // lane104 and lane129 are each masked by lane12 against their own old value. lane146 is
        // overwritten only after the lane70 and lane129 reads of it.
        state.lane104 = state.lane12 & state.lane104;
        state.lane104 = state.lane36 | state.lane104;
        state.lane1 = state.lane12 & ~state.lane4;
        state.lane1 = state.lane146 ^ state.lane1;
        state.lane104 = state.lane1 ^ state.lane104;
        state.lane70 = state.lane104 ^ state.lane70;
        state.lane129 = state.lane12 & ~state.lane129;
        state.lane129 = state.lane101 ^ state.lane129;
        state.lane80 = state.lane129 ^ state.lane80;
        state.lane129 = state.lane12 & ~state.lane146;
        state.lane129 = state.lane129 & ~state.lane36;
        state.lane129 = state.lane103 ^ state.lane129;
        state.lane129 = state.lane129 & ~state.lane28;
        state.lane129 = state.lane17 ^ state.lane129;
        state.lane146 = state.lane12 & state.lane146;
        state.lane146 = state.lane112 ^ state.lane146;
        state.lane77 = state.lane146 ^ state.lane77;
        state.lane77 = state.lane28 | state.lane77;
        state.lane77 = state.lane33 ^ state.lane77;
        // lane58 steers the mix of lane77 and lane70 folded into lane63. The lines after it split
        // the new lane63 against lane31, lane39 and lane55.
        state.lane33 = state.lane58 & ~state.lane77;
        state.lane33 = state.lane70 ^ state.lane33;
        state.lane63 = state.lane33 ^ state.lane63;
        // These lines form the lane33, lane98 and lane112 products of lane31, lane63 and lane39,
        // with lane55 ORs and AND-NOTs. lane98 is rewritten several times, and each use reads the
        // nearest earlier value.
        state.lane33 = state.lane31 & ~state.lane63;
        state.lane112 = state.lane39 & ~state.lane33;
        state.lane17 = state.lane33 ^ state.lane39;
        state.lane17 = state.lane17 & ~state.lane55;
        state.lane103 = state.lane39 & state.lane33;
        state.lane103 = state.lane103 & ~state.lane55;
        state.lane103 = state.lane33 ^ state.lane103;
        state.lane101 = state.lane31 & ~state.lane33;
        state.lane104 = state.lane39 & ~state.lane101;
        state.lane104 = state.lane101 ^ state.lane104;
        state.lane101 = state.lane39 & ~state.lane101;
        state.lane101 = state.lane55 | state.lane101;
        state.lane1 = state.lane39 & ~state.lane33;
        state.lane98 = state.lane63 ^ state.lane31;
        state.lane25 = state.lane39 & state.lane98;
        state.lane25 = state.lane33 ^ state.lane25;
        state.lane142 = state.lane39 & state.lane98;
        state.lane67 = state.lane98 ^ state.lane39;
        state.lane67 = state.lane67 & ~state.lane55;
        state.lane112 = state.lane98 ^ state.lane112;
        state.lane101 = state.lane112 ^ state.lane101;
        state.lane98 = state.lane39 & ~state.lane98;
        state.lane98 = state.lane33 ^ state.lane98;
        state.lane48 = state.lane98 ^ state.lane48;
        state.lane48 = state.lane47 & ~state.lane48;
        state.lane98 = state.lane63 & state.lane31;
        state.lane98 = state.lane39 & state.lane98;
        state.lane98 = state.lane31 ^ state.lane98;
        state.lane98 = state.lane55 | state.lane98;
        state.lane33 = state.lane39 & ~state.lane63;
        state.lane98 = state.lane33 ^ state.lane98;
        // The new lane63 masks lane124, lane164 and lane111. The results are folded into lane12,
        // lane30 and lane26, and lane164 then becomes lane63 | lane31.
        state.lane124 = state.lane63 & ~state.lane124;
        state.lane124 = state.lane64 ^ state.lane124;
        state.lane12 = state.lane124 ^ state.lane12;
        state.lane164 = state.lane164 & ~state.lane63;
        state.lane164 = state.lane86 ^ state.lane164;
        state.lane30 = state.lane164 ^ state.lane30;
        state.lane164 = state.lane63 | state.lane31;
        state.lane118 = state.lane164 ^ state.lane118;
        state.lane124 = state.lane55 & ~state.lane118;
        state.lane124 = state.lane104 ^ state.lane124;
        state.lane124 = state.lane47 & ~state.lane124;
        state.lane118 = state.lane55 | state.lane118;
        state.lane64 = state.lane55 & ~state.lane164;
        state.lane64 = state.lane112 ^ state.lane64;
        state.lane64 = state.lane47 & state.lane64;
        state.lane112 = state.lane39 & state.lane63;
        state.lane111 = state.lane63 & ~state.lane111;
        state.lane111 = state.lane86 ^ state.lane111;
        state.lane26 = state.lane111 ^ state.lane26;
        // These lines form all cases of lane34 and lane26: XOR, AND, each AND-NOT and OR. lane26 |
        // (lane34 & ~lane26) reduces to lane26 | lane34, the same as lane92. They stay untouched
        // until the lane105 stage uses them.
        state.lane111 = state.lane50 & state.lane26;
        state.lane86 = state.lane34 ^ state.lane26;
        state.lane33 = state.lane34 & state.lane26;
        state.lane162 = state.lane34 & ~state.lane26;
        state.lane114 = state.lane26 | state.lane162;
        state.lane160 = state.lane26 & ~state.lane34;
        state.lane92 = state.lane26 | state.lane34;
        // lane63 ^ (lane39 & ~lane63) reduces to lane63 | lane39. lane158 is masked by lane63 and
        // then folded into lane40.
        state.lane68 = state.lane39 & ~state.lane63;
        state.lane68 = state.lane63 ^ state.lane68;
        state.lane116 = state.lane68 & ~state.lane55;
        state.lane158 = state.lane63 & state.lane158;
        state.lane158 = state.lane18 ^ state.lane158;
        state.lane40 = state.lane158 ^ state.lane40;
        // lane123 takes lane63 and feeds lane91 and lane67. The lane89 OR forces ones into lane125
        // before it is folded into lane8.
        state.lane123 = state.lane63 ^ state.lane123;
        state.lane91 = state.lane123 ^ state.lane91;
        state.lane67 = state.lane123 ^ state.lane67;
        state.lane67 = state.lane47 & state.lane67;
        state.lane67 = state.lane91 ^ state.lane67;
        state.lane91 = state.lane63 & ~state.lane31;
        state.lane142 = state.lane91 ^ state.lane142;
        state.lane17 = state.lane142 ^ state.lane17;
        state.lane48 = state.lane17 ^ state.lane48;
        state.lane125 = state.lane91 ^ state.lane125;
        state.lane125 = state.lane125 & ~state.lane55;
        state.lane125 = state.lane25 ^ state.lane125;
        state.lane125 = state.lane47 & state.lane125;
        state.lane125 = state.lane103 ^ state.lane125;
        state.lane125 = state.lane89 | state.lane125;
        state.lane112 = state.lane91 ^ state.lane112;
        state.lane112 = state.lane47 & ~state.lane112;
        state.lane112 = state.lane101 ^ state.lane112;
        state.lane125 = state.lane112 ^ state.lane125;
        state.lane8 = state.lane125 ^ state.lane8;
        // lane125 is rebuilt from lane39 & lane91 and lane164, combined with lane124, cleared
        // where lane89 is 1 and mixed with lane48 and lane58.
        state.lane125 = state.lane39 & state.lane91;
        state.lane125 = state.lane91 ^ state.lane125;
        state.lane125 = state.lane125 & ~state.lane55;
        state.lane125 = state.lane164 ^ state.lane125;
        state.lane124 = state.lane125 ^ state.lane124;
        state.lane124 = state.lane124 & ~state.lane89;
        state.lane124 = state.lane48 ^ state.lane124;
        state.lane124 = state.lane124 ^ state.lane58;
        // lane116 is built from lane91, lane39, lane55, lane68, lane47 and lane98, then ORed with
        // lane89 and folded into lane60.
        state.lane1 = state.lane91 ^ state.lane1;
        state.lane116 = state.lane1 ^ state.lane116;
        state.lane64 = state.lane116 ^ state.lane64;
        state.lane91 = state.lane31 | state.lane91;
        state.lane116 = state.lane91 ^ state.lane39;
        state.lane116 = state.lane116 & ~state.lane55;
        state.lane116 = state.lane68 ^ state.lane116;
        state.lane116 = state.lane47 & ~state.lane116;
        state.lane116 = state.lane98 ^ state.lane116;
        state.lane116 = state.lane89 | state.lane116;
        state.lane116 = state.lane67 ^ state.lane116;
        state.lane60 = state.lane116 ^ state.lane60;
        // lane60 ^ (lane30 | lane60) reduces to lane30 & ~lane60. lane67, lane68 and lane48 all
        // receive the same lane60 & ~lane30 product, and lane1 receives lane30 | lane60.
        state.lane116 = state.lane30 | state.lane60;
        state.lane116 = state.lane60 ^ state.lane116;
        state.lane67 = state.lane60 & ~state.lane30;
        state.lane98 = state.lane60 & ~state.lane122;
        state.lane68 = state.lane60 & ~state.lane30;
        state.lane1 = state.lane30 | state.lane60;
        state.lane48 = state.lane60 & ~state.lane30;
        // lane91 passes lane39, lane164, lane55 and lane104, and lane118 passes lane47 and lane89
        // masks before being folded into lane10.
        state.lane91 = state.lane39 & state.lane91;
        state.lane91 = state.lane164 ^ state.lane91;
        state.lane118 = state.lane91 ^ state.lane118;
        state.lane118 = state.lane47 & state.lane118;
        state.lane91 = state.lane55 | state.lane91;
        state.lane91 = state.lane104 ^ state.lane91;
        state.lane118 = state.lane91 ^ state.lane118;
        state.lane118 = state.lane118 & ~state.lane89;
        state.lane118 = state.lane64 ^ state.lane118;
        state.lane10 = state.lane118 ^ state.lane10;
        // lane77 is gated by lane58 and mixed with lane70, then folded into lane53. The new lane53
        // is split below against lane29, lane45, lane110, lane145 and lane37.
        state.lane77 = state.lane77 & ~state.lane58;
        state.lane77 = state.lane70 ^ state.lane77;
        state.lane53 = state.lane77 ^ state.lane53;
        state.lane77 = state.lane29 ^ state.lane53;
        state.lane77 = state.lane77 & ~state.lane37;
        state.lane70 = state.lane53 & state.lane110;
        state.lane70 = state.lane70 & ~state.lane37;
        state.lane118 = state.lane53 & state.lane145;
        state.lane118 = state.lane78 ^ state.lane118;
        state.lane118 = state.lane118 & ~state.lane37;
        state.lane64 = state.lane53 & state.lane78;
        state.lane64 = state.lane78 ^ state.lane64;
        // lane91 keeps lane53 & ~lane29 only where lane37 is 1. lane113 gathers lane53 & ~lane45
        // terms, masked by lane61 and ORed with lane7.
        state.lane91 = state.lane53 & ~state.lane29;
        state.lane91 = state.lane91 & state.lane37;
        state.lane104 = state.lane53 & ~state.lane45;
        state.lane113 = state.lane104 ^ state.lane113;
        state.lane113 = state.lane61 & state.lane113;
        state.lane104 = state.lane53 & ~state.lane45;
        state.lane104 = state.lane94 ^ state.lane104;
        state.lane118 = state.lane104 ^ state.lane118;
        state.lane113 = state.lane118 ^ state.lane113;
        state.lane113 = state.lane113 | state.lane7;
        state.lane118 = state.lane95 ^ state.lane53;
        state.lane118 = state.lane118 ^ state.lane37;
        // lane29 ^ (lane53 & ~lane29) reduces to lane29 | lane53. Through lane37, lane78 and
        // lane61 the result joins lane113, which is folded into lane2.
        state.lane104 = state.lane53 & ~state.lane29;
        state.lane104 = state.lane29 ^ state.lane104;
        state.lane164 = state.lane104 & ~state.lane37;
        state.lane164 = state.lane78 ^ state.lane164;
        state.lane104 = state.lane37 | state.lane104;
        state.lane104 = state.lane53 ^ state.lane104;
        state.lane104 = state.lane61 & state.lane104;
        state.lane104 = state.lane164 ^ state.lane104;
        state.lane113 = state.lane104 ^ state.lane113;
        state.lane2 = state.lane113 ^ state.lane2;
        // The three lane2 & ~lane149 assignments give equal values. lane2 ^ (lane2 & ~lane149)
        // then reduces to lane2 & lane149, and lane160 and lane10 mask lane101.
        state.lane113 = state.lane2 & ~state.lane149;
        state.lane104 = state.lane2 & ~state.lane149;
        state.lane164 = state.lane162 & state.lane2;
        state.lane164 = state.lane10 | state.lane164;
        state.lane125 = state.lane2 & ~state.lane149;
        state.lane125 = state.lane2 ^ state.lane125;
        state.lane112 = state.lane86 & ~state.lane2;
        state.lane101 = state.lane2 & ~state.lane160;
        state.lane101 = state.lane101 & ~state.lane10;
        // lane103, lane73, lane25, lane69, lane95 and lane87 build the lane53 products, and the
        // lane7 OR forces ones into lane91 before it is folded into lane4.
        state.lane103 = state.lane53 & ~state.lane29;
        state.lane103 = state.lane110 ^ state.lane103;
        state.lane73 = state.lane103 ^ state.lane73;
        state.lane73 = state.lane61 & state.lane73;
        state.lane103 = state.lane53 & state.lane110;
        state.lane103 = state.lane78 ^ state.lane103;
        state.lane25 = state.lane53 & state.lane45;
        state.lane91 = state.lane25 ^ state.lane91;
        state.lane91 = state.lane61 & state.lane91;
        state.lane91 = state.lane70 ^ state.lane91;
        state.lane91 = state.lane7 | state.lane91;
        state.lane25 = state.lane37 | state.lane25;
        state.lane25 = state.lane64 ^ state.lane25;
        state.lane73 = state.lane25 ^ state.lane73;
        state.lane95 = state.lane53 & state.lane95;
        state.lane95 = state.lane29 ^ state.lane95;
        state.lane69 = state.lane95 ^ state.lane69;
        state.lane69 = state.lane61 & ~state.lane69;
        state.lane145 = state.lane145 ^ state.lane53;
        state.lane95 = state.lane53 & ~state.lane110;
        state.lane95 = state.lane143 ^ state.lane95;
        state.lane95 = state.lane37 & ~state.lane95;
        state.lane95 = state.lane103 ^ state.lane95;
        state.lane87 = state.lane95 ^ state.lane87;
        state.lane91 = state.lane87 ^ state.lane91;
        state.lane4 = state.lane91 ^ state.lane4;
        // These lines form the cases of lane4 and lane26 gated by lane50. lane4 & ~(lane4 &
        // ~lane26) reduces to lane4 & lane26, and lane143 is rewritten only after the products
        // that read it.
        state.lane91 = state.lane12 & state.lane4;
        state.lane87 = state.lane4 & state.lane26;
        state.lane95 = state.lane50 & state.lane87;
        state.lane111 = state.lane87 ^ state.lane111;
        state.lane143 = state.lane4 & ~state.lane26;
        state.lane25 = state.lane4 & ~state.lane143;
        state.lane64 = state.lane50 & ~state.lane25;
        state.lane70 = state.lane50 & ~state.lane143;
        state.lane17 = state.lane50 & state.lane143;
        state.lane142 = state.lane50 & state.lane143;
        state.lane123 = state.lane50 & state.lane143;
        state.lane123 = state.lane26 ^ state.lane123;
        state.lane95 = state.lane143 ^ state.lane95;
        state.lane158 = state.lane50 & state.lane143;
        state.lane143 = state.lane50 & ~state.lane143;
        state.lane143 = state.lane26 ^ state.lane143;
        state.lane18 = state.lane50 & ~state.lane4;
        state.lane18 = state.lane4 ^ state.lane18;
        state.lane140 = state.lane26 ^ state.lane4;
        state.lane70 = state.lane140 ^ state.lane70;
        state.lane120 = state.lane50 & ~state.lane140;
        state.lane120 = state.lane87 ^ state.lane120;
        state.lane87 = state.lane50 & state.lane140;
        state.lane87 = state.lane25 ^ state.lane87;
        // lane25 goes from lane26 | lane4 to lane26 & ~lane4. lane25 | lane4 then equals lane26 |
        // lane4, and lane50 masks it for lane128 and lane131.
        state.lane25 = state.lane26 | state.lane4;
        state.lane158 = state.lane25 ^ state.lane158;
        state.lane64 = state.lane25 ^ state.lane64;
        state.lane141 = state.lane50 & ~state.lane4;
        state.lane141 = state.lane140 ^ state.lane141;
        state.lane79 = state.lane50 & ~state.lane4;
        state.lane79 = state.lane25 ^ state.lane79;
        state.lane25 = state.lane26 & ~state.lane4;
        state.lane147 = state.lane50 & state.lane25;
        state.lane142 = state.lane25 ^ state.lane142;
        state.lane137 = state.lane25 | state.lane4;
        state.lane128 = state.lane50 & state.lane137;
        state.lane128 = state.lane140 ^ state.lane128;
        state.lane131 = state.lane50 & state.lane137;
        state.lane131 = state.lane26 ^ state.lane131;
        // lane154 is built from lane53, lane94, lane78, lane37 and lane103, and with lane69, lane7
        // and lane73 it is folded into lane16.
        state.lane154 = state.lane53 & ~state.lane94;
        state.lane154 = state.lane78 ^ state.lane154;
        state.lane154 = state.lane37 | state.lane154;
        state.lane154 = state.lane103 ^ state.lane154;
        state.lane69 = state.lane154 ^ state.lane69;
        state.lane69 = state.lane69 & ~state.lane7;
        state.lane69 = state.lane73 ^ state.lane69;
        state.lane16 = state.lane69 ^ state.lane16;
        // lane32 ^ (lane16 & ~lane32) reduces to lane32 | lane16. The other lines form lane16 &
        // ~lane32, lane32 ^ lane16 and lane16 & lane32.
        state.lane69 = state.lane16 & ~state.lane32;
        state.lane69 = state.lane32 ^ state.lane69;
        state.lane73 = state.lane16 & ~state.lane32;
        state.lane154 = state.lane32 ^ state.lane16;
        state.lane103 = state.lane16 & state.lane32;
        // lane94 and lane77 gather lane53, lane110, lane61, lane118 and lane145. lane7 masks them
        // before the fold into lane22.
        state.lane94 = state.lane53 & ~state.lane94;
        state.lane94 = state.lane110 ^ state.lane94;
        state.lane77 = state.lane94 ^ state.lane77;
        state.lane94 = state.lane61 & ~state.lane77;
        state.lane94 = state.lane118 ^ state.lane94;
        state.lane77 = state.lane61 & state.lane77;
        state.lane118 = state.lane45 ^ state.lane53;
        state.lane118 = state.lane118 & ~state.lane37;
        state.lane118 = state.lane145 ^ state.lane118;
        state.lane77 = state.lane118 ^ state.lane77;
        state.lane77 = state.lane77 & ~state.lane7;
        state.lane77 = state.lane94 ^ state.lane77;
        state.lane22 = state.lane77 ^ state.lane22;
        // lane77 = lane60 | lane22, so lane77 & ~lane60 reduces to lane22 & ~lane60, and lane60 &
        // ~(lane22 & lane60) reduces to lane60 & ~lane22. lane77 is rewritten only after these
        // reads.
        state.lane77 = state.lane60 | state.lane22;
        state.lane48 = state.lane77 ^ state.lane48;
        state.lane94 = state.lane77 & ~state.lane60;
        state.lane94 = state.lane30 | state.lane94;
        state.lane118 = state.lane22 & state.lane60;
        state.lane145 = state.lane30 | state.lane118;
        state.lane145 = state.lane77 ^ state.lane145;
        state.lane110 = state.lane30 | state.lane118;
        state.lane78 = state.lane60 & ~state.lane118;
        state.lane132 = state.lane78 ^ state.lane30;
        state.lane68 = state.lane22 ^ state.lane68;
        state.lane82 = state.lane22 ^ state.lane60;
        state.lane81 = state.lane30 | state.lane82;
        state.lane81 = state.lane118 ^ state.lane81;
        state.lane102 = state.lane82 & ~state.lane30;
        state.lane102 = state.lane77 ^ state.lane102;
        state.lane77 = state.lane22 & ~state.lane60;
        state.lane110 = state.lane77 ^ state.lane110;
        // lane56, lane119 and lane77 all start from lane77 & ~lane30, that is lane22 & ~lane60 &
        // ~lane30. lane56 and lane77 then take different XORs.
        state.lane56 = state.lane77 & ~state.lane30;
        state.lane56 = state.lane60 ^ state.lane56;
        state.lane119 = state.lane77 & ~state.lane30;
        state.lane77 = state.lane77 & ~state.lane30;
        state.lane77 = state.lane82 ^ state.lane77;
        // lane88 takes lane146 and lane28 and is mixed with lane80. lane58 steers the lane129 mix
        // folded into lane49.
        state.lane88 = state.lane146 ^ state.lane88;
        state.lane88 = state.lane28 | state.lane88;
        state.lane88 = state.lane80 ^ state.lane88;
        state.lane80 = state.lane58 & ~state.lane88;
        state.lane80 = state.lane129 ^ state.lane80;
        state.lane49 = state.lane80 ^ state.lane49;
        // lane49 ORs or masks lane138, lane72, lane150, lane144 and lane74, and lane134 steers
        // each result before the fold into lane14.
        state.lane138 = state.lane49 | state.lane138;
        state.lane138 = state.lane99 ^ state.lane138;
        state.lane138 = state.lane134 | state.lane138;
        state.lane72 = state.lane49 | state.lane72;
        state.lane72 = state.lane127 ^ state.lane72;
        state.lane150 = state.lane49 | state.lane150;
        state.lane150 = state.lane66 ^ state.lane150;
        state.lane150 = state.lane150 & ~state.lane134;
        state.lane144 = state.lane144 & ~state.lane49;
        state.lane144 = state.lane100 ^ state.lane144;
        state.lane74 = state.lane49 | state.lane74;
        state.lane74 = state.lane106 ^ state.lane74;
        state.lane74 = state.lane134 | state.lane74;
        state.lane74 = state.lane144 ^ state.lane74;
        state.lane14 = state.lane74 ^ state.lane14;
        state.lane74 = state.lane14 | state.lane30;
        state.lane144 = state.lane1 & ~state.lane14;
        // lane155 and lane138 are folded into lane0. lane54 & ~lane0 is then copied into several
        // lanes, while lane30 and lane8 masks shape others.
        state.lane155 = state.lane49 | state.lane155;
        state.lane155 = state.lane163 ^ state.lane155;
        state.lane138 = state.lane155 ^ state.lane138;
        state.lane0 = state.lane138 ^ state.lane0;
        state.lane138 = state.lane32 & ~state.lane0;
        state.lane138 = state.lane8 & ~state.lane138;
        state.lane155 = state.lane54 & ~state.lane0;
        state.lane163 = state.lane54 & ~state.lane0;
        state.lane106 = state.lane54 & state.lane0;
        state.lane100 = state.lane54 & state.lane0;
        state.lane100 = state.lane30 & ~state.lane100;
        state.lane66 = state.lane54 & ~state.lane0;
        state.lane73 = state.lane0 & state.lane73;
        state.lane154 = state.lane154 & ~state.lane0;
        state.lane127 = state.lane54 & ~state.lane0;
        state.lane127 = state.lane127 & state.lane30;
        state.lane99 = state.lane54 & ~state.lane0;
        // lane13 is masked by lane49 and ORed with lane134, then mixed with lane72 and folded into
        // lane36. lane151 and lane150 are folded into lane105.
        state.lane13 = state.lane13 & ~state.lane49;
        state.lane13 = state.lane153 ^ state.lane13;
        state.lane13 = state.lane134 | state.lane13;
        state.lane13 = state.lane72 ^ state.lane13;
        state.lane36 = state.lane13 ^ state.lane36;
        state.lane151 = state.lane151 & ~state.lane49;
        state.lane151 = state.lane126 ^ state.lane151;
        state.lane150 = state.lane151 ^ state.lane150;
        state.lane105 = state.lane150 ^ state.lane105;
        // lane105 meets the lane34 and lane26 products made earlier: lane160 is lane26 & ~lane34,
        // lane114 and lane92 are lane26 | lane34, lane86 is their XOR and lane162 is lane34 &
        // ~lane26. lane2 and lane10 steer each result.
        state.lane150 = state.lane105 & state.lane160;
        state.lane150 = state.lane150 & ~state.lane2;
        state.lane151 = state.lane160 ^ state.lane105;
        state.lane151 = state.lane2 | state.lane151;
        state.lane126 = state.lane105 & state.lane34;
        state.lane126 = state.lane33 ^ state.lane126;
        state.lane33 = state.lane126 & ~state.lane2;
        state.lane13 = state.lane105 & state.lane114;
        state.lane13 = state.lane2 | state.lane13;
        state.lane72 = state.lane105 & ~state.lane92;
        state.lane72 = state.lane86 ^ state.lane72;
        state.lane112 = state.lane72 ^ state.lane112;
        state.lane112 = state.lane112 & ~state.lane10;
        state.lane112 = state.lane150 ^ state.lane112;
        state.lane150 = state.lane105 & ~state.lane34;
        state.lane150 = state.lane86 ^ state.lane150;
        state.lane13 = state.lane150 ^ state.lane13;
        // lane34 ^ (lane105 & lane34) reduces to lane34 & ~lane105 before the lane2 OR. lane151
        // and lane162 take lane10 masks.
        state.lane150 = state.lane105 & state.lane34;
        state.lane150 = state.lane34 ^ state.lane150;
        state.lane150 = state.lane2 | state.lane150;
        state.lane162 = state.lane105 & state.lane162;
        state.lane151 = state.lane162 ^ state.lane151;
        state.lane151 = state.lane151 | state.lane10;
        state.lane162 = state.lane105 & state.lane34;
        state.lane162 = state.lane160 ^ state.lane162;
        state.lane162 = state.lane162 & ~state.lane2;
        state.lane162 = state.lane126 ^ state.lane162;
        state.lane162 = state.lane162 & ~state.lane10;
        state.lane162 = state.lane13 ^ state.lane162;
        // lane13, lane126, lane153 and lane80 are rebuilt from lane2, lane105, lane86 and lane10.
        // lane126 is reused several times, and each use reads the value just written.
        state.lane13 = state.lane2 | state.lane105;
        state.lane13 = state.lane10 & state.lane13;
        state.lane126 = state.lane105 & ~state.lane86;
        state.lane126 = state.lane34 ^ state.lane126;
        state.lane153 = state.lane2 | state.lane126;
        state.lane80 = state.lane105 & ~state.lane34;
        state.lane80 = state.lane2 | state.lane80;
        state.lane80 = state.lane126 ^ state.lane80;
        state.lane92 = state.lane105 & ~state.lane92;
        state.lane92 = state.lane160 ^ state.lane92;
        state.lane126 = state.lane105 & state.lane160;
        state.lane126 = state.lane26 ^ state.lane126;
        state.lane126 = state.lane2 | state.lane126;
        state.lane126 = state.lane72 ^ state.lane126;
        state.lane101 = state.lane126 ^ state.lane101;
        state.lane126 = state.lane105 & ~state.lane26;
        state.lane126 = state.lane86 ^ state.lane126;
        state.lane150 = state.lane126 ^ state.lane150;
        state.lane13 = state.lane150 ^ state.lane13;
        state.lane150 = state.lane10 | state.lane150;
        state.lane150 = state.lane80 ^ state.lane150;
        state.lane33 = state.lane126 ^ state.lane33;
        state.lane33 = state.lane33 | state.lane10;
        state.lane33 = state.lane92 ^ state.lane33;
        // lane92 is rebuilt from lane160 and lane34 and cleared where lane2 is 1. lane114 becomes
        // lane160 ^ (lane105 & lane114) and reaches lane164 through lane153.
        state.lane92 = state.lane105 & ~state.lane160;
        state.lane92 = state.lane34 ^ state.lane92;
        state.lane92 = state.lane92 & ~state.lane2;
        state.lane151 = state.lane92 ^ state.lane151;
        state.lane114 = state.lane105 & state.lane114;
        state.lane114 = state.lane160 ^ state.lane114;
        state.lane153 = state.lane114 ^ state.lane153;
        state.lane164 = state.lane153 ^ state.lane164;
        // lane58 = lane88 & ~lane58 masks against its own old value. The result goes through
        // lane129 and is folded into lane35, which the following lines split against lane19,
        // lane27 and lane57.
        state.lane58 = state.lane88 & ~state.lane58;
        state.lane58 = state.lane129 ^ state.lane58;
        state.lane35 = state.lane58 ^ state.lane35;
        state.lane161 = state.lane35 | state.lane161;
        state.lane161 = state.lane133 ^ state.lane161;
        state.lane161 = state.lane161 & state.lane43;
        state.lane65 = state.lane65 & ~state.lane35;
        state.lane65 = state.lane108 ^ state.lane65;
        state.lane75 = state.lane35 | state.lane75;
        state.lane75 = state.lane97 ^ state.lane75;
        // lane19 & ~(lane19 & ~lane35) reduces to lane19 & lane35, and lane97 ^ (lane97 & ~lane27)
        // reduces to lane97 & lane27.
        state.lane97 = state.lane19 & ~state.lane35;
        state.lane108 = state.lane19 & ~state.lane97;
        state.lane133 = state.lane3 | state.lane108;
        state.lane58 = state.lane27 | state.lane108;
        state.lane108 = state.lane27 | state.lane108;
        state.lane108 = state.lane57 & state.lane108;
        state.lane129 = state.lane97 & ~state.lane27;
        state.lane129 = state.lane97 ^ state.lane129;
        state.lane129 = state.lane57 & state.lane129;
        // lane157 is masked by lane35 and mixed with lane152, then joins lane161 in the fold into
        // lane6. lane122 ^ (lane6 | lane122) reduces to lane6 & ~lane122.
        state.lane157 = state.lane157 & ~state.lane35;
        state.lane157 = state.lane152 ^ state.lane157;
        state.lane161 = state.lane157 ^ state.lane161;
        state.lane6 = state.lane161 ^ state.lane6;
        state.lane161 = state.lane6 | state.lane122;
        state.lane161 = state.lane122 ^ state.lane161;
        state.lane157 = state.lane161 & state.lane60;
        state.lane161 = state.lane161 & state.lane60;
        state.lane152 = state.lane60 & ~state.lane6;
        state.lane152 = state.lane52 & ~state.lane152;
        state.lane88 = state.lane6 | state.lane122;
        state.lane153 = state.lane88 & ~state.lane60;
        state.lane88 = state.lane60 | state.lane88;
        // lane114 and lane160 are built from lane35, lane27, lane19, lane57 and lane3. lane160 is
        // cleared where lane11 is 1, and lane130 is folded into lane135.
        state.lane114 = state.lane35 ^ state.lane27;
        state.lane114 = state.lane57 & state.lane114;
        state.lane160 = state.lane35 & ~state.lane27;
        state.lane160 = state.lane19 ^ state.lane160;
        state.lane160 = state.lane57 & ~state.lane160;
        state.lane160 = state.lane19 ^ state.lane160;
        state.lane160 = state.lane3 | state.lane160;
        state.lane160 = state.lane129 ^ state.lane160;
        state.lane160 = state.lane160 & ~state.lane11;
        state.lane130 = state.lane35 | state.lane130;
        state.lane130 = state.lane59 ^ state.lane130;
        state.lane130 = state.lane43 & ~state.lane130;
        state.lane130 = state.lane65 ^ state.lane130;
        state.lane135 = state.lane130 ^ state.lane135;
        // lane135 gates the finished mixes folded into lane39, lane45 and lane134. lane33 takes
        // lane43 in place of a self-fold.
        state.lane151 = state.lane151 & ~state.lane135;
        state.lane151 = state.lane13 ^ state.lane151;
        state.lane39 = state.lane151 ^ state.lane39;
        state.lane101 = state.lane101 & ~state.lane135;
        state.lane101 = state.lane164 ^ state.lane101;
        state.lane45 = state.lane101 ^ state.lane45;
        state.lane101 = state.lane2 & ~state.lane135;
        state.lane112 = state.lane135 | state.lane112;
        state.lane112 = state.lane162 ^ state.lane112;
        state.lane134 = state.lane112 ^ state.lane134;
        state.lane33 = state.lane135 | state.lane33;
        state.lane33 = state.lane150 ^ state.lane33;
        state.lane33 = state.lane33 ^ state.lane43;
        state.lane125 = state.lane125 & ~state.lane135;
        // lane76 is ORed with lane35 and masked by lane43. lane107 = lane35 ^ lane19 then feeds
        // lane159 and lane150.
        state.lane76 = state.lane35 | state.lane76;
        state.lane76 = state.lane107 ^ state.lane76;
        state.lane76 = state.lane76 & state.lane43;
        state.lane107 = state.lane35 ^ state.lane19;
        state.lane159 = state.lane107 ^ state.lane159;
        state.lane150 = state.lane159 ^ state.lane57;
        state.lane159 = state.lane57 | state.lane159;
        // lane112 = lane35 & ~lane19. The two lane112 & ~lane27 lines give equal values, and
        // lane58 is masked by lane57 after lane13 has read it.
        state.lane112 = state.lane35 & ~state.lane19;
        state.lane162 = state.lane112 ^ state.lane27;
        state.lane162 = state.lane162 ^ state.lane57;
        state.lane93 = state.lane112 ^ state.lane93;
        state.lane108 = state.lane93 ^ state.lane108;
        state.lane108 = state.lane108 & ~state.lane3;
        state.lane164 = state.lane112 & ~state.lane27;
        state.lane151 = state.lane112 & ~state.lane27;
        state.lane151 = state.lane97 ^ state.lane151;
        state.lane58 = state.lane112 ^ state.lane58;
        state.lane13 = state.lane57 & ~state.lane58;
        state.lane13 = state.lane151 ^ state.lane13;
        state.lane108 = state.lane13 ^ state.lane108;
        state.lane58 = state.lane57 & state.lane58;
        // lane13 restarts from lane35 & ~lane27 twice. The last lines leave lane114 cleared where
        // lane3 is 1, and lane130 is set to lane151 | lane57.
        state.lane13 = state.lane35 & ~state.lane27;
        state.lane13 = state.lane97 ^ state.lane13;
        state.lane114 = state.lane13 ^ state.lane114;
        state.lane114 = state.lane114 & ~state.lane3;
        state.lane13 = state.lane35 & ~state.lane27;
        state.lane13 = state.lane57 & ~state.lane13;
        state.lane151 = state.lane27 | state.lane35;
        state.lane151 = state.lane97 ^ state.lane151;
        state.lane130 = state.lane151 | state.lane57;
    }
}
