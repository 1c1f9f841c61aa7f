package com.welsavel.onedt.igniteauth.network.protobuf;

public final class IgniteResponseOuterClass {
  private IgniteResponseOuterClass() {}

  public interface IgniteResponseOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
  }

  public static final class IgniteResponse extends
      com.google.protobuf.GeneratedMessageLite<
          IgniteResponse, IgniteResponse.Builder> implements
      IgniteResponseOrBuilder {
    private IgniteResponse() {
    }

    // Presence bits of the string fields; the field names are looked up through the message info.
    public int a;
    public String b = "";
    public String c = "";

    public static IgniteResponse parseFrom(
        byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          IgniteResponse, IgniteResponse.Builder> implements
        IgniteResponseOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      public Builder(int ignored) {
        this();
      }
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
        MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new IgniteResponse();
        }
        case NEW_BUILDER: {
          return new IgniteResponse.Builder(0);
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
                "a",
                "b",
                "c",
            };
            String info =
                "\0\u0002\0\u0001\u0001\u0002\u0002\0\0\0\u0001\u1208\0\u0002\u1208\u0001";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          DefaultInstanceBasedParser<IgniteResponse> parser = PARSER;
          if (parser == null) {
            synchronized (IgniteResponse.class) {
              parser = PARSER;
              if (parser == null) {
                PARSER =
                    parser = new DefaultInstanceBasedParser<IgniteResponse>(
                        DEFAULT_INSTANCE);
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return (byte) 1;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          return null;
        }
      }
      throw new UnsupportedOperationException();
    }


    public static final IgniteResponse DEFAULT_INSTANCE;
    static {
      IgniteResponse defaultInstance = new IgniteResponse();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        IgniteResponse.class, defaultInstance);
    }

    public static volatile DefaultInstanceBasedParser<IgniteResponse> PARSER;
  }
}
