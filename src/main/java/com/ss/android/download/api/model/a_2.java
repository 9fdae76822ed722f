/*
 * Holds five string fields filled through the nested builder a_3. Setters on a_3 return the
 * builder for chaining, and a_3.a() passes it to the a_2 constructor, which copies each builder
 * field. The static helper a1644484070519dc transforms a string character by character and returns
 * a new string.
 */
package com.ss.android.download.api.model;

public class a_2
{
    public String b = "";
    public String a;
    public String c;
    public String d;
    public String e;

    public a_2(a_3 builder)
    {
        this.a = builder.a;
        this.b = builder.b;
        this.c = builder.c;
        this.d = builder.d;
        this.e = builder.e;
    }

    // XORs each character with its index; wrapped in flattened control flow
    public static String a1644484070519dc(String str) {
        outer:
        while (true) {
            // The start values state 73 and branch 96 break out of the dispatch block, which sets
            // state 74 and branch 55. On the next pass, state 74 falls through to the branch
            // switch, where case 55 does the work and returns, so the loop ends there.
            int state = 73;
            int branch = 96;
            while (true) {
                dispatch: {
                    switch (state) {
                        case 72:
                            break dispatch;
                        case 73:
                            switch (branch) {
                                case 94:
                                    continue outer;
                                case 95:
                                case 96:
                                    break dispatch;
                                default:
                                    break;
                            }
                            break;
                        case 74:
                            break;
                        default:
                            state = 72;
                            continue;
                    }
                    switch (branch) {
                        case 55:
                            {
                                char[] cs = str.toCharArray();
                                for (int i = 0; i < cs.length; i++) {
                                    // XOR with the index is its own inverse, so applying the
                                    // method twice restores the input. For example, "ab" leaves
                                    // 'a' unchanged at index 0 and turns 'b' (0x62) into 0x62 ^ 1
                                    // = 'c'.
                                    cs[i] ^= i;
                                }
                                return new String(cs);
                            }
                        case 56:
                        case 57:
                            break;
                        default:
                            continue outer;
                    }
                }
                state = 74;
                branch = 55;
            }
        }
    }

    public static class a_3
    {
        private String a;
        private String b;
        private String c;
        private String d;
        private String e;

        public a_3 a(String a) {
            this.a = a;
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }

        public a_3 b(String b) {
            this.b = b;
            return this;
        }

        public a_3 c(String d) {
            this.d = d;
            return this;
        }

        public a_3 d(String e) {
            this.e = e;
            return this;
        }
    }
}
