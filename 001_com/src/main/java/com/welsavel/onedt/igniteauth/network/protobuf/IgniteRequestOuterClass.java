package com.welsavel.onedt.igniteauth.network.protobuf;

public final class IgniteRequestOuterClass {
  private IgniteRequestOuterClass() {}

  public interface IgniteRequestOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
  }

  public static final class IgniteRequest extends
      com.google.protobuf.GeneratedMessageLite<
          IgniteRequest, IgniteRequest.Builder> implements
      IgniteRequestOrBuilder {
    private IgniteRequest() {
    }

    // Presence bits of the string fields; the field names are looked up through the message info.
    public int a;
    public String b = "";
    public String c = "";
    public String d = "";
    public String e = "";
    public String f = "";
    public String g = "";

    public static IgniteRequest.Builder newBuilder() {
      return (IgniteRequest.Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          IgniteRequest, IgniteRequest.Builder> implements
        IgniteRequestOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      public Builder(int ignored) {
        this();
      }

      public final IgniteRequest.Builder setC(
          String value) {
        copyOnWrite();
        value.getClass();
        instance.a |= 2;
        instance.c = value;
        return this;
      }

      public final void setD(
          String value) {
        copyOnWrite();
        value.getClass();
        instance.a |= 4;
        instance.d = value;
      }
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
        MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new IgniteRequest();
        }
        case NEW_BUILDER: {
          return new IgniteRequest.Builder(0);
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
                "a",
                "b",
                "c",
                "d",
                "e",
                "f",
                "g",
            };
            String info =
                "\0\u0006\0\u0001\u0001\u0006\u0006\0\0\0\u0001\u1208\0\u0002\u1208\u0001\u0003\u1208\u0002\u0004\u1208\u0003\u0005\u1208\u0004\u0006\u1208\u0005";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          DefaultInstanceBasedParser<IgniteRequest> parser = PARSER;
          if (parser == null) {
            synchronized (IgniteRequest.class) {
              parser = PARSER;
              if (parser == null) {
                PARSER =
                    parser = new DefaultInstanceBasedParser<IgniteRequest>(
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


    public static final IgniteRequest DEFAULT_INSTANCE;
    static {
      IgniteRequest defaultInstance = new IgniteRequest();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        IgniteRequest.class, defaultInstance);
    }

    public static volatile DefaultInstanceBasedParser<IgniteRequest> PARSER;
  }
}
